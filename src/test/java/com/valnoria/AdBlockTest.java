/*
 * Robolectric test of ad blocking in the browser's tab: a request counts as blocked when the tab's
 * WebViewClient answers it with the shared empty response. It checks hosts and ad paths blocked
 * from the start, with their counters. It then checks a hosts.txt in the public Downloads folder,
 * which is read again only when its modification time changes. Finally it checks that the settings
 * screen reports the totals and that turning blocking off there stops blocking once the browser
 * resumes.
 */
package com.valnoria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.constants.AppConstants;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.setting.GeneralSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdBlockTest extends AppTest {

    private BrowserActivity activity;
    private WebView tab;

    private boolean blocked(String url) {
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // Compared by identity, so only that one shared response counts as blocked.
        return client.shouldInterceptRequest(tab, request(url)) == AppConstants.emptyResponse;
    }

    /** Host lists are read on the app's one background thread: wait until it has done them. */
    private static void hostsRead() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued after the pending reads on the single thread, so the countdown runs only once
        // they finish; the await result is not checked.
        BrowserApp.getExecutor().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    private void writeHosts(File file, String text, long modified) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        file.setLastModified(modified);
        activity.refreshTabs();
        hostsRead();
    }

    @Test
    public void listedHostsAndAdPathsGetTheEmptyResponse() throws Exception {
        File hosts = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hosts.txt");
        hosts.getParentFile().mkdirs();
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://page.example/"))).setup();
        activity = browser.get();
        tab = tab(activity);
        hostsRead();
        AppSettings settings = AppSettings.getInstance(app);

        assertEquals(true, blocked("http://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertEquals(true, blocked("https://ad.doubleclick.net/x"));
        assertEquals(true, blocked("http://cdn.example/js/ads/banner.js"));
        assertEquals(false, blocked("http://cdn.example/adblock/ads.js"));
        assertEquals(false, blocked("http://tracker.example/t.gif"));
        assertEquals(3, settings.getBlockedTimes());
        // Per estimateSize, show_ads.js and banner.js cost 30 each, and /x has no extension and
        // costs 10.
        assertEquals(30 + 10 + 30, settings.getSaveData());

        writeHosts(hosts, "0.0.0.0 tracker.example\n", 1_000_000L);
        assertEquals(true, blocked("http://tracker.example/t.gif"));
        // the same time: the file is not read again
        writeHosts(hosts, "0.0.0.0 other.example\n", 1_000_000L);
        assertEquals(true, blocked("http://tracker.example/t.gif"));
        writeHosts(hosts, "0.0.0.0 other.example # changed\n", 2_000_000L);
        // A new time makes the file be read again, and its hosts replace the earlier ones.
        assertEquals(false, blocked("http://tracker.example/t.gif"));
        assertEquals(true, blocked("http://other.example/"));

        browser.pause();
        GeneralSettings screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        // Six blocked: three from the start, tracker twice and other once. The saving is 70 + 40 +
        // 40 + 10 = 160 KB.
        assertEquals("6 ads blocked, 160 KB saved", ((TextView) screen.findViewById(R.id.gm)).getText().toString());
        screen.findViewById(R.id.gk).performClick();
        assertEquals(false, settings.isAdBlockPlus());
        assertEquals("Ad blocking is off", ((TextView) screen.findViewById(R.id.gm)).getText().toString());
        browser.resume();
        // With blocking off, a host that was blocked earlier passes.
        assertEquals(false, blocked("https://ad.doubleclick.net/x"));
    }
}
