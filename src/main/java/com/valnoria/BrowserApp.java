package com.valnoria;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.valnoria.settings.AppSettings;
import com.valnoria.util.CrashReporter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BrowserApp extends Application {

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static boolean unlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        AppSettings.getInstance(this);
        CrashReporter.installCrashHandler(this);
    }

    public static Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * One background thread shared by the app, so tasks run one at a time in the order given.
     */
    public static Executor getExecutor() {
        return executor;
    }

    public static void unlock() {
        unlocked = true;
    }

    public static void lock() {
        unlocked = false;
    }

    /**
     * Locked while a PIN is set and has not been entered since the last lock.
     */
    public static boolean getLockState() {
        return !unlocked && !TextUtils.isEmpty(AppSettings.getInstance(FileDownloadHelper.getAppContext()).getBarq());
    }
}
