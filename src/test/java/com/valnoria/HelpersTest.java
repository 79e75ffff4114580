/*
 * Exercises the app's static helpers and small components under Robolectric. It covers crash
 * reporting from a background thread, token and analytics log lines, address parsing and size
 * formatting, network type detection, the site catalog and injected scripts, file and Base64
 * utilities, persisted settings, and the generic list adapter. Most checks read results back
 * through ShadowLog, so lastLog is the common way to see what a helper emitted. The app field and
 * idle(), layOut() and tab() come from AppTest, and each test builds its own activities or views.
 */
package com.valnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;

import cc.sailortech.browser.R;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnoria.adapter.CommonViewHolder;
import com.valnoria.adapter.ListRecyclerAdapter;
import com.valnoria.constants.JsSnippets;
import com.valnoria.constants.SiteCatalog;
import com.valnoria.notification.BarqInstanceIdService;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BaseActivity;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.util.AnalyticsLogger;
import com.valnoria.util.Base64Codec;
import com.valnoria.util.FileUtils;
import com.valnoria.util.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HelpersTest extends AppTest {

    /**
     * Returns the newest message logged under the tag, or an empty string when none was logged, so
     * assertions compare against text instead of failing on an empty list.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void uncaughtExceptionIsReportedAndTheAppGoesOn() throws Exception {
        // The worker throws with nothing to catch it, so the exception reaches the
        // uncaught-exception handling rather than this test method.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("worker failed");
            }
        });
        worker.start();
        // join waits until the worker has died, and idle() then drains queued main-looper work
        // before the log is read.
        worker.join();
        idle();
        assertTrue(lastLog("cockroach").contains("IllegalStateException: worker failed"));
        // The main thread must still be alive, showing that the failure did not take the app down.
        assertTrue(Looper.getMainLooper().getThread().isAlive());
    }

    @Test
    public void tokenRefreshLogsTheToken() {
        // create() then startCommand drives the service through its lifecycle, and the expected
        // line is rebuilt from the same token source, so the test does not depend on the token's
        // value.
        Robolectric.buildService(BarqInstanceIdService.class).create().startCommand(0, 1);
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(), lastLog("notification"));
    }

    @Test
    public void analyticsEventsReachTheLog() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AnalyticsLogger.logWebsiteVisit(activity, "https://www.example.com/a");
        assertEquals("abc_website Bundle[{domain=example.com}]", lastLog("FirebaseAnalytics"));
        AnalyticsLogger.logWebSelect(activity, "https://news.example/b");
        // Only the event name and the content_type entry are checked, leaving any other bundle
        // entries unconstrained.
        assertTrue(lastLog("FirebaseAnalytics").startsWith("select_content Bundle["));
        assertTrue(lastLog("FirebaseAnalytics").contains("content_type=news.example"));
        AnalyticsLogger.logAppSelect(activity, "settings_rate");
        // An app-select event uses the given string as the event name and sends an empty bundle.
        assertEquals("settings_rate Bundle[{}]", lastLog("FirebaseAnalytics"));
        AnalyticsLogger.logSearch(activity, "weather");
        assertEquals("abc_search Bundle[{query=weather}]", lastLog("FirebaseAnalytics"));
        AnalyticsLogger.logDownload(activity, "setup.apk", "http://files.example/setup.apk", "http://www.files.example/");
        assertTrue(lastLog("FirebaseAnalytics").startsWith("abc_download Bundle["));
        // The download event reports the file type as the extension with its dot, so setup.apk
        // gives .apk.
        assertTrue(lastLog("FirebaseAnalytics").contains("file_type=.apk"));
        AnalyticsLogger.logGetVideo(activity, "http://video.example/v");
        // The video event is read from a different log tag than the other events.
        assertEquals("abc_get_video Bundle[{from=video.example}]", lastLog("AppEventsLogger"));

        // An address with no host and an empty event name must log nothing, so the count of
        // FirebaseAnalytics lines stays the same.
        int before = ShadowLog.getLogsForTag("FirebaseAnalytics").size();
        AnalyticsLogger.logWebSelect(activity, "no address");
        AnalyticsLogger.logAppSelect(activity, "");
        assertEquals(before, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // layOut gives the start page real sizes so its RecyclerView has child views; clicking the
        // first tile then logs a favorite click for google.com.
        layOut(browser);
        ((RecyclerView) browser.findViewById(R.id.start_page)).getChildAt(0).performClick();
        assertEquals("abc_click_favorite Bundle[{domain=google.com}]", lastLog("FirebaseAnalytics"));
    }

    @Test
    public void addressRules() {
        assertEquals("http://example.com/a?b=1", UrlUtils.normalizeUrl(" example.com/a?b=1 "));
        assertEquals("http://sub.example.com:8080", UrlUtils.normalizeUrl("sub.example.com:8080"));
        assertEquals("hello world", UrlUtils.normalizeUrl(" hello world "));
        assertEquals("mailto:a@b.example", UrlUtils.normalizeUrl("mailto:a@b.example"));
        assertEquals("localhost", UrlUtils.normalizeUrl("localhost"));

        // Addresses with any of these schemes count as URLs, while words, an empty string and null
        // do not.
        for (String url : new String[]{"http://a.example", "https://a.example/p?q", "file:///sdcard/x", "about:blank", "javascript:void(0)"}) {
            assertTrue(url, UrlUtils.isUrl(url));
        }
        for (String words : new String[]{"hello", "hello world", "", null}) {
            assertFalse(words, UrlUtils.isUrl(words));
        }

        // getHost keeps the full host while getDomain drops the www prefix, and both give an empty
        // string for text with no host or for null.
        assertEquals("www.example.com", UrlUtils.getHost("https://www.example.com/p"));
        assertEquals("example.com", UrlUtils.getDomain("https://www.example.com/p"));
        assertEquals("", UrlUtils.getHost("just words"));
        assertEquals("", UrlUtils.getDomain(null));

        // Subdomains of a listed host are accepted, but a host that only begins with a listed name
        // and ends in another domain is rejected.
        assertTrue(UrlUtils.isTrustedHost("https://m.youtube.com/watch?v=1"));
        assertTrue(UrlUtils.isTrustedHost("http://www.xnxx.com/x"));
        assertFalse(UrlUtils.isTrustedHost("https://youtube.com.evil.example/"));

        assertEquals("http://search.example/?q=", UrlUtils.toSearchLink(" search.example/?q= "));
        assertEquals("https://s.example/?q=", UrlUtils.toSearchLink("https://s.example/?q="));

        // formatSize takes kilobytes: below 1024 it prints whole KB, and above that MB or GB with
        // one decimal, so 1536 gives 1.5 MB and 2*1024*1024 gives 2.0 GB.
        assertEquals("0 KB", UrlUtils.formatSize(0));
        assertEquals("512 KB", UrlUtils.formatSize(512));
        assertEquals("1.5 MB", UrlUtils.formatSize(1536));
        assertEquals("2.0 GB", UrlUtils.formatSize(2 * 1024 * 1024));

        // estimateSize works from the path's extension, ignoring case and the query string: a
        // video gives 500, an image 40, a script 30, and a path with no extension 10.
        assertEquals(500, UrlUtils.estimateSize("http://v.example/clip.MP4?x=1"));
        assertEquals(40, UrlUtils.estimateSize("http://i.example/a.png"));
        assertEquals(30, UrlUtils.estimateSize("http://s.example/app.js"));
        assertEquals(10, UrlUtils.estimateSize("http://s.example/"));
    }

    @Test
    public void networkType() {
        // getNetworkType maps a connected Wi-Fi network to 1 and a connected mobile network to 2,
        // and it maps a disconnected network or none at all to 0.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, UrlUtils.getNetworkType(app));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, UrlUtils.getNetworkType(app));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, UrlUtils.getNetworkType(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, UrlUtils.getNetworkType(app));
    }

    @Test
    public void catalogAndScripts() {
        // isAdultQuery matches the trimmed query exactly, case included, so the lowercase listed
        // word matches, its capitalised form does not, and a single letter or null gives false.
        assertTrue(SiteCatalog.isAdultQuery(" porn "));
        // An Arabic entry matches as written, diacritics included.
        assertTrue(SiteCatalog.isAdultQuery("جِنْس"));
        assertFalse(SiteCatalog.isAdultQuery("Porn"));
        assertFalse(SiteCatalog.isAdultQuery("x"));
        assertFalse(SiteCatalog.isAdultQuery(null));
        assertEquals("Google", SiteCatalog.getSiteNames()[0]);
        // The first catalog name depends on the default locale, so the test switches to Arabic
        // (Egypt) and restores the old locale in finally to keep later tests unaffected.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("قوقل", SiteCatalog.getSiteNames()[0]);
        } finally {
            Locale.setDefault(before);
        }

        // injectCss returns an empty string for empty or null CSS, and otherwise embeds the CSS in
        // the script as a text node.
        assertEquals("", JsSnippets.injectCss(""));
        assertEquals("", JsSnippets.injectCss(null));
        assertTrue(JsSnippets.injectCss("p{color:red}").contains("createTextNode('p{color:red}')"));
        assertEquals("", JsSnippets.hideElementsScript(""));
        // hideElementsScript splits the selector list on commas and drops the trailing empty
        // entry. It emits one removal statement per selector: #ad by id, .banner by class and
        // iframe by tag. The class and tag loops run backwards because those DOM collections are
        // live and shrink as elements are removed.
        assertEquals("javascript:if(document.getElementById('ad'))document.getElementById('ad').remove();"
                        + "var esc=document.getElementsByClassName('banner');for (var i = esc.length - 1; i >= 0; i--){esc[i].remove()};"
                        + "var esc=document.getElementsByTagName('iframe');for(var i=esc.length-1;i>=0;i--){esc[i].remove()};",
                JsSnippets.hideElementsScript("#ad, .banner, iframe, "));
    }

    @Test
    public void filesAndCodecs() throws Exception {
        // getFileExtension returns only the last extension with its dot, and an empty string when
        // there is none.
        assertEquals(".gz", FileUtils.getFileExtension("a.tar.gz"));
        assertEquals("", FileUtils.getFileExtension("README"));
        // The shadow MIME map is given the mp4 mapping so the lookup has something to find.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        assertEquals("video/mp4", FileUtils.getMimeTypeFromFileName("Clip.MP4(1)"));
        assertEquals("file/*", FileUtils.getMimeTypeFromFileName("clip."));
        assertEquals("file/*", FileUtils.getMimeTypeFromFileName("clip.unknownext"));

        // The default download directory ends in /Download/ and already exists on disk when it is
        // returned.
        String dir = FileUtils.getDownloadDirectory(app, false);
        assertTrue(dir.endsWith("/Download/"));
        assertTrue(new File(dir).isDirectory());
        // The removable volume is added as unmounted, so asking for the SD card location still
        // returns the internal directory.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("sd",
                new File("/storage/sd"), "SD card", Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).setIsRemovable(true).build());
        assertEquals(dir, FileUtils.getDownloadDirectory(app, true));
        // deleteRecursively removes a non-empty tree, including the nested folder and its file,
        // and reports success.
        File tree = new File(app.getCacheDir(), "tree/inner");
        assertTrue(tree.mkdirs());
        assertTrue(new File(tree, "f.txt").createNewFile());
        assertTrue(FileUtils.deleteRecursively(new File(app.getCacheDir(), "tree")));
        assertFalse(new File(app.getCacheDir(), "tree").exists());

        // Base64 round-trips non-ASCII text. A null input encodes to blank text, compared after
        // trim, and invalid input decodes to an empty string.
        assertEquals("سلام 1234", Base64Codec.decodeBase64(Base64Codec.encodeBase64("سلام 1234")));
        assertEquals("", Base64Codec.encodeBase64(null).trim());
        assertEquals("", Base64Codec.decodeBase64("%%%"));
    }

    @Test
    public void settingsValuesRoundTrip() {
        // getInstance returns a shared settings object, so values set here are read back through
        // the same instance below.
        AppSettings settings = AppSettings.getInstance(app);
        // setCode trims the value before storing it.
        settings.setCode(18, "  proxy.example:8080 ");
        assertEquals("proxy.example:8080", settings.getCode(18));
        settings.setBarq("1234");
        assertEquals("1234", settings.getBarq());
        // Each increment adds one, so two calls give 2.
        settings.incrementBlockedTimes();
        settings.incrementBlockedTimes();
        assertEquals(2, settings.getBlockedTimes());
        // addSaveData accumulates: 2048 + 512 = 2560.
        settings.addSaveData(2048);
        settings.addSaveData(512);
        assertEquals(2560, settings.getSaveData());
        // getDownloadDir strips surrounding slashes and spaces, and falls back to Download when
        // nothing is left, as with " / ".
        settings.putString("DownloadDir", "/My Files/");
        assertEquals("My Files", settings.getDownloadDir());
        settings.putString("DownloadDir", " / ");
        assertEquals("Download", settings.getDownloadDir());
        // After null is stored under the SearchLink key, getSearchLink still returns the link that
        // was set before.
        settings.setSearchLink("http://s.example/?q=");
        settings.putString("SearchLink", null);
        assertEquals("http://s.example/?q=", settings.getSearchLink());
    }

    @Test
    public void listAdapterKeepsItsItemsAndConsumesLongPress() {
        final List<String> clicks = new ArrayList<>();
        // The anonymous subclass supplies only bindItem, which writes each item into the site_name
        // view.
        ListRecyclerAdapter<String> adapter = new ListRecyclerAdapter<String>(app, cc.sailortech.browser.R.layout.site_item) {
            @Override
            public void bindItem(CommonViewHolder holder, String item) {
                holder.setText(cc.sailortech.browser.R.id.site_name, item);
            }
        };
        // A one-element array lets the inner listener class change a counter that belongs to this
        // method.
        final int[] changes = {0};
        adapter.setOnDataChangeListener(new ListRecyclerAdapter.DataChangeListener() {
            @Override
            public void onDataChanged() {
                changes[0]++;
            }
        });
        adapter.setOnItemClickListener(new ListRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(android.view.View view, int position) {
                clicks.add("click " + position);
            }

            @Override
            public void onItemLongClick(android.view.View view, int position) {
                clicks.add("long " + position);
            }
        });
        // Each of the four edits fires the data-change listener once, giving 4, and the list goes
        // from a,c to a,b,c, then a,b,d, then b,d.
        adapter.setItems(new ArrayList<>(Arrays.asList("a", "c")));
        adapter.addItem(1, "b");
        adapter.updateItem(2, "d");
        adapter.removeItem(0);
        assertEquals(4, changes[0]);
        assertEquals("b", adapter.getItem(0));
        assertEquals("d", adapter.getItem(1));

        // The RecyclerView is measured and laid out by hand so it creates a child view for each of
        // the two items.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        // performLongClick returns true, so the long press is consumed and no plain click is
        // recorded for position 1.
        assertTrue(list.getChildAt(1).performLongClick());
        list.getChildAt(0).performClick();
        assertEquals("[long 1, click 0]", clicks.toString());
        adapter.clear();
        assertEquals(0, adapter.getItemCount());
    }
}
