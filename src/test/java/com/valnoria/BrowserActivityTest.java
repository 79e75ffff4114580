/*
 * Drives BrowserActivity under Robolectric through its address bar, start page, windows, page
 * clients, script bridge, broadcast receiver and keyboard watcher, checking what each loads or
 * shows. Each test starts the activity with start(), which builds it to the resumed state, lays
 * out its window at phone size and idles the main looper so posted work has run. Helpers read
 * private state by reflection (the window list and current tab) and take the last URL the current
 * tab's shadow was told to load. Interaction helpers end with idle() so the asserts see the
 * results of posted work. AppTest clears three singletons before each test, so settings changed in
 * one test do not carry into the next.
 */
package com.valnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.constants.AppConstants;
import com.valnoria.constants.JsSnippets;
import com.valnoria.model.TabTag;
import com.valnoria.receiver.BrowserBroadcastReceiver;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.setting.PasswordSettings;
import com.valnoria.ui.view.WebTabManager;
import com.valnoria.util.SoftKeyboardWatcher;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrowserActivityTest extends AppTest {

    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    /**
     * Setup runs create, start, resume and makes the window visible. Layout and idle follow so
     * views have sizes and posted work has run. A test may call this twice; the second call
     * replaces controller and activity with a new instance.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
        layOut(activity);
        idle();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Only fields declared on BrowserActivity itself are found; a name from a superclass throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = BrowserActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private WebTabManager window() throws Exception {
        return window(activity);
    }

    @SuppressWarnings("unchecked")
    private List<WebTabManager> windows() throws Exception {
        return (List<WebTabManager>) field("windows");
    }

    private WebView tab() throws Exception {
        return tab(activity);
    }

    /**
     * Scripts passed to loadUrl are recorded here too, which pageScriptsFollowTheHost relies on to
     * see which snippet was injected.
     */
    private String lastUrl() throws Exception {
        return shadowOf(tab()).getLastLoadedUrl();
    }

    /**
     * Fires IME_ACTION_GO on the bar directly, as the keyboard's Go key would, so the activity's
     * editor-action handling runs without a key event.
     */
    private void type(String text) {
        EditText bar = activity.findViewById(R.id.url_bar);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The button constant (for example AlertDialog.BUTTON_POSITIVE) is applied to the most
     * recently shown alert dialog, whichever test step opened it.
     */
    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Object bridge() throws Exception {
        return shadowOf(tab()).getJavascriptInterface("via");
    }

    /**
     * One String parameter type per argument, so getMethod finds the public bridge method with
     * exactly that many String parameters; the call goes to the "via" interface of whichever tab
     * is current.
     */
    private Object callBridge(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge().getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(bridge(), (Object[]) args);
    }

    /**
     * The catalogue has 37 entries, item 0 named Google and item 1 in the Video category. A long
     * click opens an item in a new window with no dialog, so two windows exist. A plain click
     * after Home loads in the current window and hides the start page.
     */
    @Test
    public void startPageListsTheCatalogAndOpensSites() throws Exception {
        start();
        RecyclerView sites = activity.findViewById(R.id.start_page);
        assertTrue(sites.isShown());
        // The same count is asserted for recommendFavoritesData in homePageBridgeKeepsBookmarks,
        // so both lists change together.
        assertEquals(37, sites.getAdapter().getItemCount());
        assertEquals("Google", ((TextView) sites.getChildAt(0).findViewById(R.id.site_name)).getText().toString());
        assertEquals("Video", ((TextView) sites.getChildAt(1).findViewById(R.id.site_category)).getText().toString());

        sites.getChildAt(1).performLongClick();
        idle();
        assertEquals(2, windows().size());
        assertEquals("https://m.youtube.com/", lastUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.home_button);
        sites.getChildAt(0).performClick();
        idle();
        assertEquals("https://www.google.com/", lastUrl());
        assertFalse(sites.isShown());
    }

    /**
     * The default locale is set before start so the start page takes its Arabic names, and it is
     * restored in finally so later tests in the same JVM keep their locale.
     */
    @Test
    public void startPageIsArabicUnderAnArabicLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            start();
            RecyclerView sites = activity.findViewById(R.id.start_page);
            assertEquals("يوتيوب", ((TextView) sites.getChildAt(1).findViewById(R.id.site_name)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * A VIEW intent loads its URL in the single first window, shows it in the bar and keeps the
     * start page hidden.
     */
    @Test
    public void viewIntentLoadsInTheFirstWindow() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertEquals(1, windows().size());
        assertEquals("https://example.com/page", lastUrl());
        assertEquals("https://example.com/page", ((EditText) activity.findViewById(R.id.url_bar)).getText().toString());
        assertFalse(activity.findViewById(R.id.start_page).isShown());
    }

    @Test
    public void addressBarLoadsAddressesAndSearchesWords() throws Exception {
        start();
        AppSettings settings = AppSettings.getInstance(app);
        type(" example.com/a ");
        assertEquals("http://example.com/a", lastUrl());

        // Cleared first so index 0 of the analytics tag's log is the entry for this search.
        ShadowLog.clear();
        type("cheap flights");
        assertEquals(AppConstants.googleSearchUrl + "cheap%20flights", lastUrl());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("abc_search"));

        settings.setSearchEngine(2);
        type("cats");
        assertEquals("https://www.bing.com/search?q=cats", lastUrl());

        settings.setSearchEngine(0);
        settings.setSearchLink("http://search.example/?q=");
        callBridge("searchText", "dogs");
        idle();
        assertEquals("http://search.example/?q=dogs", lastUrl());
    }

    /**
     * After two typed pages, Back leaves the last loaded URL at a.example and Forward at
     * b.example. With quick back off and canGoBack true, Back calls goBack once and the activity
     * stays open.
     */
    @Test
    public void backAndForwardMoveThroughPagesAndLeaveAtTheStart() throws Exception {
        start();
        type("a.example");
        type("b.example");
        activity.onBackPressed();
        assertEquals("http://a.example", lastUrl());
        click(R.id.forward_button);
        assertEquals("http://b.example", lastUrl());

        AppSettings.getInstance(app).setQuickBack(false);
        shadowOf(tab()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(tab()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A new activity whose only page came from a VIEW intent finishes on Back.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://only.example/")));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * onCreateWindow gets a message carrying a WebViewTransport. The activity adds a window and
     * puts its new tab into the transport, so the page that asked receives that view.
     */
    @Test
    public void windowsOpenListSelectAndClose() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://first.example/")));
        WebView first = tab();
        WebView.WebViewTransport transport = first.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, message);
        idle();
        assertEquals(2, windows().size());
        assertSame(tab(), transport.getWebView());

        // A hit test of an anchor makes requestLinkHref show a dialog; its positive button opens
        // the link in a third window.
        shadowOf(tab()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
        activity.requestLinkHref();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, windows().size());
        assertEquals("http://link.example/", lastUrl());

        // The list has one row per window. Tapping row 0 makes the first tab current again and
        // hides the panel.
        click(R.id.windows_button);
        ViewGroup list = activity.findViewById(R.id.window_list);
        assertEquals(3, list.getChildCount());
        list.getChildAt(0).performClick();
        assertSame(first, tab());
        assertFalse(activity.findViewById(R.id.windows_panel).isShown());

        click(R.id.windows_button);
        // A 30 px drag is too short to close a window, so all three stay.
        swipe(list.getChildAt(0), 10, 40);
        assertEquals(3, windows().size());
        // Each 290 px drag closes the first row's window. After three of them one window is left,
        // and it shows the start page.
        for (int i = 0; i < 3; i++) {
            swipe(list.getChildAt(0), 10, 300);
        }
        assertEquals(1, windows().size());
        assertTrue(activity.findViewById(R.id.start_page).isShown());
    }

    /**
     * Three events at y = 5, 10 ms apart, moving x from 'from' to 'to'. They go straight to the
     * row view, so the row's own touch handling decides.
     */
    private static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 5, 0));
        idle();
    }

    /**
     * Which script a page gets depends on its host. On the first host, a failed resource request
     * before onPageFinished leads to hideThumbnailsScript. On the second host, progress 10 injects
     * nothing and progress 30 injects redtubeVideoScript. A host with no rule gets
     * dataStoreVideoScript by progress 50.
     */
    @Test
    public void pageScriptsFollowTheHost() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.xvideos.com/video1")));
        WebView tab = tab();
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // The shadow WebView runs no client callbacks by itself, so the test calls the page
        // lifecycle in order by hand.
        client.onPageStarted(tab, tab.getUrl(), null);
        client.onReceivedError(tab, request("http://www.xvideos.com/missing.jpg"), null);
        client.onPageFinished(tab, tab.getUrl());
        assertEquals(JsSnippets.hideThumbnailsScript, lastUrl());

        type("www.redtube.com/1");
        tab = tab();
        shadowOf(tab).getWebViewClient().onPageStarted(tab, tab.getUrl(), null);
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
        chrome.onProgressChanged(tab, 10);
        assertEquals("http://www.redtube.com/1", lastUrl());
        chrome.onProgressChanged(tab, 30);
        assertEquals(JsSnippets.redtubeVideoScript, lastUrl());

        type("plain.example");
        tab = tab();
        shadowOf(tab).getWebViewClient().onPageStarted(tab, tab.getUrl(), null);
        shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 10);
        shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 50);
        assertEquals(JsSnippets.dataStoreVideoScript, lastUrl());
    }

    /**
     * onShowCustomView makes the given view the fullscreen container's first child and shows it.
     * Back hides it, calls onCustomViewHidden and keeps the activity open.
     */
    @Test
    public void fullScreenVideoAndFilePicker() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/")));
        WebChromeClient chrome = shadowOf(tab()).getWebChromeClient();
        // A one-element array, so the anonymous callback can set a value the test reads
        // afterwards.
        final boolean[] hidden = {false};
        View video = new View(activity);
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        FrameLayout fullscreen = activity.findViewById(R.id.fullscreen);
        assertTrue(fullscreen.isShown());
        assertSame(video, fullscreen.getChildAt(0));
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(fullscreen.isShown());
        assertFalse(activity.isFinishing());

        // A chooser result of RESULT_OK with a data URI reaches the callback as a one-element
        // array; RESULT_CANCELED reaches it as null.
        final List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked.add(value);
            }
        };
        chrome.onShowFileChooser(tab(), callback, null);
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked.get(0)[0]);
        chrome.onShowFileChooser(tab(), callback, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    /**
     * While the tab is on another page, visitFavorite stores nothing and favoritesData returns an
     * empty string. Once the home asset page has started, visiting one URL twice stores a single
     * entry, and removing it leaves "[]".
     */
    @Test
    public void homePageBridgeKeepsBookmarks() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/")));
        callBridge("visitFavorite", "http://evil.example/", "Evil");
        assertEquals("", callBridge("favoritesData"));

        shadowOf(tab()).getWebViewClient().onPageStarted(tab(), "file:///android_asset/home/index.html", null);
        callBridge("visitFavorite", "http://news.example/", "News");
        callBridge("visitFavorite", "http://news.example/", "News");
        JSONArray bookmarks = new JSONArray((String) callBridge("favoritesData"));
        assertEquals(1, bookmarks.length());
        assertEquals("News", bookmarks.getJSONObject(0).getString("title"));
        JSONArray sites = new JSONArray((String) callBridge("recommendFavoritesData"));
        // The recommended list is the 37-site start-page catalogue in the same order: index 1 is
        // the mobile YouTube URL.
        assertEquals(37, sites.length());
        assertEquals("https://m.youtube.com/", sites.getJSONObject(1).getString("url"));
        callBridge("removeFavorite", "http://news.example/");
        assertEquals("[]", callBridge("favoritesData"));
    }

    /**
     * Native graphics mode gives real drawn pixels. The test expects the tab's top colour,
     * 0xFF336699, to land in the tab's TabTag and in the status bar, and Home to restore the
     * default colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusBarTakesThePageTopColour() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://colour.example/")));
        int defaultColour = activity.getWindow().getStatusBarColor();
        WebView tab = tab();
        // The tab is sized by hand to 480 x 600 so it has an area to draw its background into.
        tab.setRight(480);
        tab.setBottom(600);
        tab.setBackground(new ColorDrawable(0xFF336699));
        shadowOf(tab).getWebChromeClient().onReceivedIcon(tab, null);
        assertEquals(0xFF336699, ((TabTag) tab.getTag()).getColor());
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
        click(R.id.home_button);
        assertEquals(defaultColour, activity.getWindow().getStatusBarColor());
    }

    /**
     * The registered receiver reacts to four broadcasts. With no active network, a connectivity
     * change switches the tab to LOAD_CACHE_ELSE_NETWORK. Download complete shows a toast. A
     * notification click starts the system downloads list with FLAG_ACTIVITY_NEW_TASK. With
     * setBarq given a value and the app unlocked, screen-off sets the lock state, and the next
     * pause and resume starts PasswordSettings with order 0.
     */
    @Test
    public void receiverRefreshesSettingsAndLocksOnScreenOff() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://net.example/")));
        type("next.example");
        activity.onBackPressed();
        assertEquals("http://net.example/", lastUrl());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, tab().getSettings().getCacheMode());
        receive(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        receive(new Intent(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS, list.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        AppSettings.getInstance(app).setBarq("1234");
        BrowserApp.unlock();
        receive(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(BrowserApp.getLockState());
        controller.pause().resume();
        Intent pin = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordSettings.class.getName(), pin.getComponent().getClassName());
        assertEquals(0, pin.getIntExtra("order", -1));
    }

    /** Delivers the broadcast to the receiver that the activity registered, with the activity as its context. */
    private void receive(Intent intent) {
        // Onlyp BrowserBroadcastReceiver instances are called, so other receivers registered in
        // the app are not run. Calling onReceive directly runs it at once, with the activity as
        // context.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            if (receiver instanceof BrowserBroadcastReceiver) {
                receiver.onReceive(activity, intent);
            }
        }
        idle();
    }

    /**
     * The watcher is attached with 100. The first global layout reports nothing. Shrinking the
     * content by 300 px reports true, and restoring it reports false. While the keyboard was
     * shown, the bar was set to "typing"; when it hides, the bar shows the page URL again.
     */
    @Test
    public void keyboardWatcherReportsOnTheContentView() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://keys.example/")));
        final List<Boolean> events = new ArrayList<>();
        new SoftKeyboardWatcher().attachTo(activity, 100).setListener(new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean visible) {
                events.add(visible);
            }
        });
        View content = activity.findViewById(R.id.cw);
        EditText bar = activity.findViewById(R.id.url_bar);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom() - 300);
        bar.setText("typing");
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom() + 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("[true, false]", events.toString());
        assertEquals("http://keys.example/", bar.getText().toString());
    }
}
