/*
 * Installs a Cockroach exception handler. For each exception it receives, the handler posts work
 * to the main thread that logs the thread and the exception text at info level under the tag
 * "cockroach" and prints the stack trace.
 */
package com.valnoria.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnoria.cockroach.Cockroach;

public final class CrashReporter {
    public static void init() {
    }

    public static void installCrashHandler(Context context) {
        Cockroach.install(new Cockroach.ExceptionHandler() {
            @Override
            public void handleException(final Thread thread, final Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Any error while reporting is caught and printed, so the reporting itself
                        // cannot throw a second exception on the main thread.
                        try {
                            String cause = String.valueOf(thread) + "\n" + throwable.toString();
                            CrashReporter.log("cockroach", cause);
                            throwable.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

    }

    public static void log(String title, String message) {
        Log.i(title, message);
    }
}
