package com.valnoria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.valnoria.download.DownloadManager;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.adblock.AdBlocker;
import com.valnoria.ui.view.WebTabManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * Each test gets a new application: the app's singletons are made again for it, the user has granted
 * storage, and the download service is left unbound unless a test binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void newApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Object[] singleton : new Object[][]{{AppSettings.class, "instance"}, {AdBlocker.class, "INSTANCE"},
                {DownloadManager.class, "instance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        AppSettings.getInstance(app);
        BrowserApp.lock();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connectDownloadService();
    }

    /** The host's part of the download service: here none, so binding it fails at once. */
    protected void connectDownloadService() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, FileDownloadService.SeparateProcessService.class));
    }

    /** Measures and lays out the activity's window at 480 x 800, as a phone screen shows it. */
    protected static void layOut(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    protected static WebTabManager window(BrowserActivity activity) throws Exception {
        Field field = BrowserActivity.class.getDeclaredField("currentWindow");
        field.setAccessible(true);
        return (WebTabManager) field.get(activity);
    }

    /** The page view that the current window shows. */
    protected static WebView tab(BrowserActivity activity) throws Exception {
        return window(activity).getCurrentTab();
    }

    /** A request of a page for one of its resources. */
    protected static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Runs the main looper until nothing is queued for the next 20 ms, as posted work waits. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
