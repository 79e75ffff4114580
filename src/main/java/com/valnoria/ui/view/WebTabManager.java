/*
 * Manages one browser tab as a stack of WebViews (FastView) kept in a SparseArray keyed by
 * consecutive ids from 0, with only the entry at currentTabId attached to the FrameLayout
 * container. Navigation either moves within one WebView's own history or, when prefs.isQuickBack()
 * is set, pushes a new WebView for each http(s) load and lets goBack and goForward swap between
 * stacked entries. The inner ChromeClient and PageClient report progress, titles, icons and page
 * colour to the owning BrowserActivity and the TabTitle row, and PageClient also filters requests
 * through AdBlocker. JsBridge exposes a small JavaScript API on every view, with bookmark calls
 * limited to the bundled home page. The showingNavi flag overrides most getters so the activity's
 * start screen can stand in for web content.
 */
package com.valnoria.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.BrowserApp;
import com.valnoria.constants.AppConstants;
import com.valnoria.download.BrowserDownloadListener;
import com.valnoria.model.TabTag;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.adblock.AdBlocker;
import com.valnoria.ui.dialog.AlertDialogBuilder;
import com.valnoria.ui.dialog.InputDialogBuilder;
import com.valnoria.ui.dialog.TouchListener;
import com.valnoria.ui.dialog.confirm.ConfirmDialog;
import com.valnoria.util.AnalyticsLogger;
import com.valnoria.util.CrashReporter;
import com.valnoria.util.DimenUtils;
import com.valnoria.util.FileUtils;
import com.valnoria.util.IntentUtils;
import com.valnoria.util.ResourceUtils;
import com.valnoria.util.Toaster;
import com.valnoria.util.UrlUtils;

import java.net.URLDecoder;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Most methods reach the displayed view through tabs.get(currentTabId), so currentTabId has to
 * stay a key in tabs; the constructor ensures this by appending entry 0 before it handles any URL,
 * and later code only moves currentTabId to keys that exist.
 */
public class WebTabManager {
    private final Context context;
    private final Activity activity;
    private AdBlocker adBlocker;
    private final FrameLayout.LayoutParams layoutParams;
    private final GestureDetector gestureDetector;
    private AppSettings prefs;
    private final FrameLayout container;
    private final TabTitle titleBar;
    /**
     * Static, so shared by every instance: each new view's stock user-agent string is captured
     * here before applySettings overwrites that view's setting with UrlUtils.buildUserAgent, which
     * receives this captured value as its base.
     */
    private static String userAgent;
    /**
     * Stays null when the activity passed to the constructor is not a BrowserActivity, because the
     * ClassCastException there is only logged.
     */
    private BrowserActivity browserActivity;
    /**
     * currentTabId is the key of the displayed view and nextTabId the key the next pushed view
     * gets. Keys stay contiguous from 0 to nextTabId - 1, since views are only appended at
     * nextTabId and only keys above currentTabId are removed, which is why tabs.size() - 1 serves
     * as the highest key.
     */
    private int currentTabId, nextTabId;
    /**
     * showingNavi means the activity's start screen is shown instead of web content; tabOpened
     * records that the constructor loaded or accepted a page, and canGoBack and goForward read it;
     * adBlockOn is recomputed at each page start and gates request blocking.
     */
    private boolean showingNavi, tabOpened, adBlockOn;
    private Bitmap defaultIcon;
    /**
     * url holds the download data last reported by JsBridge.getDownloadData, not the page address,
     * and clearUrl resets it at every page start; videoUrl keeps the last intercepted request
     * whose extension was .mp4, .3gp or .flv.
     */
    private String url,videoUrl;
    private WebSettings settings;
    private final SparseArray<FastView> tabs = new SparseArray<>();
    /**
     * Maps each configured view to its JsBridge so onPageStarted can tell that bridge which URL is
     * loading; the weak keys let an entry go once its view is no longer referenced elsewhere.
     */
    private final Map<WebView, JsBridge> bridges = new WeakHashMap<>();
    private boolean destroyed = false;
    /**
     * progressDispatched makes onProgressChanged inject site scripts once per load; navStarted is
     * set by onPageStarted and cleared by the legacy onReceivedError, and both script-injection
     * paths require it.
     */
    private boolean progressDispatched = false;
    private boolean navStarted = false;
    /**
     * These three fields cache the host and top-edge colour last sampled for the status bar. They
     * belong to the manager rather than to a view, so refreshTag compares hosts at each page start
     * to decide whether the cached colour still applies.
     */
    private String lastDomainLabel;
    private int lastColorSeen;
    private boolean tagInvalidated;

    /**
     * Builds entry 0 and decides what it shows from url: null or blank opens the bundled home page
     * when the home-page setting is about:navi and otherwise leaves the start screen up; "nw"
     * marks the tab opened without loading anything; any other value is normalised and loaded only
     * if handleScheme does not consume it and UrlUtils.isUrl accepts it, else the same home-page
     * rule applies. For example a mailto: URL starts the mail intent and, being consumed, ends on
     * the home-page rule.
     */
    public WebTabManager(Activity activity, String url) {
        this.nextTabId = 0;
        this.showingNavi = false;
        this.tabOpened = false;
        this.adBlockOn = true;
        this.tagInvalidated = true;
        this.activity = activity;
        context = activity;
        prefs = AppSettings.getInstance(context);
        container = new FrameLayout(activity);
        adBlocker = AdBlocker.getInstance(context);
        this.layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Decoded once and reused by onPageStarted as the placeholder icon while a page loads.
        this.defaultIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fq);
        try {
            this.browserActivity = (BrowserActivity) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Receives every touch event from the listener set in configureView; its only action is
        // the long-press callback to browserActivity.requestLinkHref().
        this.gestureDetector = new GestureDetector(activity, new LongPressListener());
        final FastView tab = buildTab();

        if (nextTabId > currentTabId + 1) {
            for (int i = tabs.size() - 1; i > currentTabId; i--) {
                destroyTab(tabs.get(i));
                tabs.delete(i);
            }
            nextTabId = currentTabId + 1;
        }
        // Gives the view id 0 and moves nextTabId to 1, so the View id, its key in tabs and
        // currentTabId agree; goBack and goForward rely on getId() matching the key.
        tab.setId(nextTabId);
        currentTabId = nextTabId;
        nextTabId++;
        tabs.append(currentTabId, tab);
        container.addView(tab, layoutParams);

        if (url == null || url.trim().isEmpty()) {
            if ("about:navi".equals(AppSettings.getHomePage())) {
                tab.loadUrl("file:///android_asset/home/index.html");
                this.tabOpened = true;
            } else {
                this.showingNavi = true;
            }
        } else if (url.equals("nw")) {
            this.tabOpened = true;
        } else {
            final String normalized = UrlUtils.normalizeUrl(url);
            if (!handleScheme(normalized) && UrlUtils.isUrl(normalized)) {
                tab.loadUrl(normalized);
                this.tabOpened = true;
            } else if ("about:navi".equals(AppSettings.getHomePage())) {
                tab.loadUrl("file:///android_asset/home/index.html");
                this.tabOpened = true;
            } else {
                this.showingNavi = true;
            }
        }
        // Created last because TabTitle's constructor reads showingNavi to pick its initial text,
        // which the branches above have just settled.
        this.titleBar = new TabTitle(activity);
    }

    /**
     * Pairs construction with configureView; the quick-back path in loadUrl repeats the same two
     * steps inline.
     */
    private FastView buildTab() {
        FastView tab = new FastView(this.activity);
        configureView(this.activity, tab);
        return tab;
    }

    public TextView getTitleView() {
        return this.titleBar.getTitleView();
    }

    /**
     * Synchronized on the manager because it writes the shared settings and userAgent fields. Each
     * view gets its own ChromeClient, PageClient and download listener, while those clients act on
     * manager-wide state such as showingNavi, navStarted and adBlockOn.
     */
    private synchronized void configureView(Activity activity, FastView tab) {
        try {
            tab.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ResourceUtils.setBackground(tab, ResourceUtils.getDrawable(activity, R.color.c1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tab.setScrollBarSize(ResourceUtils.getDimensionPixelSize(this.context, R.dimen.d1));
        }
        tab.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        tab.setFocusableInTouchMode(true);
        tab.setFocusable(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tab.setAnimationCacheEnabled(false);
        }
        tab.setDrawingCacheEnabled(true);
        tab.setBackgroundColor(ResourceUtils.getColor(activity, android.R.color.white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tab.setBackground(null);
            tab.getRootView().setBackground(null);
        } else {
            ResourceUtils.setBackground(tab.getRootView(), null);
        }
        tab.setWillNotCacheDrawing(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tab.setAlwaysDrawnWithCacheEnabled(true);
        }
        tab.setScrollbarFadingEnabled(true);
        tab.setSaveEnabled(true);
        tab.setWebChromeClient(new ChromeClient(activity));
        tab.setWebViewClient(new PageClient(activity));
        tab.setDownloadListener(new BrowserDownloadListener(activity));
        // Long clicks are consumed only when the activity reports an image long press; otherwise
        // returning false leaves the WebView's own long-click handling in place.
        tab.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return WebTabManager.this.browserActivity.isImageLongPressed();
            }
        });
        // Requests focus on each touch if the view lacks it, records the ACTION_DOWN point in the
        // activity before the gesture detector sees the event, and returns false so the WebView
        // still handles the touch itself.
        tab.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (view != null && !view.hasFocus()) {
                    view.requestFocus();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    WebTabManager.this.browserActivity.setLastPoint((int) event.getX(), (int) event.getY());
                }
                WebTabManager.this.gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Must run before applySettings, which replaces this view's user-agent string with one
        // built from the value read here.
        userAgent = tab.getSettings().getUserAgentString();
        this.settings = tab.getSettings();
        setupWebSettings(tab, activity);
        applySettings(tab, activity);
    }

    /**
     * Re-applies the preference-driven settings to v, or to the last configured view's settings
     * when v is null, after calling adBlocker.refresh(). goBack and goForward call it on each
     * switch, so an entry shown again picks up the current preferences.
     */
    public synchronized void applySettings(FastView v, Context context) {
        adBlocker.refresh();
        if (v != null) {
            this.settings = v.getSettings();
        } else if (this.settings == null) {
            return;
        }
        this.settings.setGeolocationEnabled(this.prefs.isLocation());
        this.settings.setUserAgentString(UrlUtils.buildUserAgent(this.context, userAgent));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.settings.setSavePassword(true);
        }
        // Images are blocked when the images preference is 1, or when it is 2 and
        // UrlUtils.getNetworkType returns 2; for example preference 2 on network type 1 leaves
        // images on, while the same preference on type 2 turns them off.
        boolean imagesOff = this.prefs.getImages() == 1 || (this.prefs.getImages() == 2 && UrlUtils.getNetworkType(context) == 2);
        this.settings.setBlockNetworkImage(imagesOff);
        this.settings.setLoadsImagesAutomatically(!imagesOff);
        // Network type 0 selects LOAD_CACHE_ELSE_NETWORK, so cached copies are used even when
        // stale; any other type uses normal cache validation.
        if (UrlUtils.getNetworkType(context) != 0) {
            this.settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            this.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        v.setDoNotTrack(this.prefs.isDoNotTrack());
    }

    /**
     * Sets the preference-independent WebView options once per view, registers a fresh JsBridge as
     * the JavaScript object "via", and enables first- and third-party cookies. Several branches
     * are limited to the API levels where the corresponding setter still has an effect.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebSettings(FastView v, Context context) {
        WebSettings s = v.getSettings();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            s.setAppCacheMaxSize(Long.MAX_VALUE);
        }
        s.setEnableSmoothTransition(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            s.setDatabasePath(context.getCacheDir() + "/databases");
        }
        s.setDomStorageEnabled(true);
        s.setAppCacheEnabled(true);
        s.setAppCachePath(context.getCacheDir().toString());
        s.setGeolocationDatabasePath(context.getFilesDir().toString());
        s.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }
        s.setDatabaseEnabled(true);
        s.setSaveFormData(true);
        s.setSupportZoom(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setDefaultTextEncodingName("UTF-8");
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setJavaScriptEnabled(true);
        s.setMinimumFontSize(8);
        s.setMinimumLogicalFontSize(8);
        s.setTextZoom(100);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
        	s.setPluginState(WebSettings.PluginState.ON);
        }
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One bridge per view, stored in bridges before registration so onPageStarted can update
        // that bridge's pageUrl, which its home-page checks depend on.
        JsBridge bridge = new JsBridge();
        this.bridges.put(v, bridge);
        v.addJavascriptInterface(bridge, "via");
        CookieManager cm = CookieManager.getInstance();
        // CookieSyncManager has to be created before cookies are synced on releases below
        // Lollipop; from Lollipop third-party cookies are enabled per view instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(BrowserApp.getAppContext(context));
        }
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(v, true);
        }
    }

    public boolean isTitleSelected() {
        return this.titleBar != null && this.titleBar.isSelected();
    }

    /**
     * Resumes the displayed entry and pauses every other stored entry, walking ids 0 to nextTabId
     * - 1 and skipping missing keys with indexOfKey. Called after switches and loads so only the
     * visible WebView keeps running.
     */
    private void resumeCurrentTab() {
        if (tabs.size() > 0) {
            FastView currentWebView = tabs.get(currentTabId);
            if (currentWebView != null) {
                currentWebView.onResume();
            }

            for (int i = 0; i < nextTabId; i++) {
                if (tabs.indexOfKey(i) >= 0 && i != currentTabId) {
                    tabs.get(i).onPause();
                }
            }
        }
    }

    /**
     * Pauses every stored entry including the current one; onPause relies on it.
     */
    public synchronized void pauseAllTabs() {
        if (tabs.size() > 0) {
            for (int i = 0; i < nextTabId; i++) {
                if (tabs.indexOfKey(i) >= 0) {
                    tabs.get(i).onPause();
                }
            }
        }
    }

    /**
     * Resumes only the current entry and leaves the others paused, matching the state
     * resumeCurrentTab produces.
     */
    public synchronized void resumeAllTabs() {
        if (tabs.size() > 0 && tabs.get(currentTabId) != null) {
            tabs.get(currentTabId).onResume();
        }
    }

    public boolean isShowingNavi() {
        return this.showingNavi;
    }

    /**
     * Turning the start screen on stops the current load, shows the start-screen title with the
     * default icon (setIcon(null) falls back to it), reports progress 100, clears download data
     * and sends page event -1. Turning it off copies the current view's title, favicon and
     * progress back, and expects a view at currentTabId.
     */
    public void setShowingNavi(boolean showingNavi) {
        this.showingNavi = showingNavi;
        if (this.showingNavi) {
            stopLoading();
            this.titleBar.setTitle(ResourceUtils.getString(this.context, R.string.e7));
            this.titleBar.setIcon(null);
            this.browserActivity.onLoadProgressChanged(100);
            this.browserActivity.updateUrlBar();
            clearUrl();
            this.browserActivity.logPageEvent(-1);
            return;
        }
        FastView currentWebView = tabs.get(currentTabId);
        this.titleBar.setTitle(currentWebView.getTitle());
        this.titleBar.setIcon(currentWebView.getFavicon());
        this.browserActivity.updateUrlBar();
        this.browserActivity.onLoadProgressChanged(currentWebView.getProgress());
    }

    /**
     * Reports 100 when the start screen is up or there is no current view; otherwise the current
     * WebView's own progress from 0 to 100.
     */
    public int getProgress() {
        return (this.tabs == null || this.showingNavi || this.tabs.size() <= 0 || this.tabs.get(this.currentTabId) == null) ? 100 : this.tabs.get(this.currentTabId).getProgress();
    }

    public synchronized void stopLoading() {
        if (!(this.tabs == null || this.tabs.size() <= 0 || this.tabs.get(this.currentTabId) == null)) {
            this.tabs.get(this.currentTabId).stopLoading();
        }
    }

    /**
     * pauseTimers and resumeTimers act on every WebView in the process, not only the current one,
     * even though they are called through the current entry.
     */
    public synchronized void pauseTimers() {
        if (!(this.tabs == null || this.tabs.size() <= 0 || this.tabs.get(this.currentTabId) == null)) {
            this.tabs.get(this.currentTabId).pauseTimers();
        }
    }

    public synchronized void resumeTimers() {
        if (!(this.tabs == null || this.tabs.size() <= 0 || this.tabs.get(this.currentTabId) == null)) {
            this.tabs.get(this.currentTabId).resumeTimers();
        }
    }

    /**
     * Requests focus only when the current view can take focus and does not already have it.
     */
    public void focusCurrentTab() {
        if (this.tabs != null && this.tabs.size() > 0 && this.tabs.get(this.currentTabId) != null && this.tabs.get(this.currentTabId).hasFocusable() && !this.tabs.get(this.currentTabId).hasFocus()) {
            this.tabs.get(this.currentTabId).requestFocus();
        }
    }

    public void setContainerVisibility(int visibility) {
        if (this.container != null) {
            this.container.setVisibility(visibility);
        }
    }

    /**
     * The title row's id is separate from the view keys: it is the id passed back to closeTabById
     * and selectTabById.
     */
    public int getTitleId() {
        return this.titleBar != null ? this.titleBar.getTabId() : 0;
    }

    public void setTitleId(int id) {
        this.titleBar.setTabId(id);
    }

    /**
     * Marks the manager destroyed first, which makes the title row ignore clicks, detaches all
     * views and then tears down every stored entry, each inside its own try so one failing view
     * does not stop the rest. The tabs array itself keeps its entries.
     */
    public synchronized void destroy() {
        this.destroyed = true;
        this.container.removeAllViews();
        if (this.tabs != null && this.tabs.size() > 0) {
            for (int i = 0; i < nextTabId; i++) {
                if (this.tabs.indexOfKey(i) >= 0) {
                    FastView item = this.tabs.get(i);
                    if (item != null) {
                        try {
                            item.stopLoading();
                            item.setTag(null);
                            item.clearHistory();
                            // Up to Jelly Bean MR2 the view is blanked with clearView; later
                            // releases load about:blank before destroy.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                item.clearView();
                            } else {
                                item.loadUrl("about:blank");
                            }
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            	item.freeMemory();
                            }
                            item.removeAllViews();
                            item.destroyDrawingCache();
                            item.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears down one entry dropped from the stack; the caller deletes its key. Unlike destroy it
     * pauses the view first and has no try, so exceptions reach the caller.
     */
    private void destroyTab(FastView item) {
        if (item != null) {
            item.stopLoading();
            item.onPause();
            item.clearHistory();
            item.setTag(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                item.clearView();
            } else {
                item.loadUrl("about:blank");
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            	item.freeMemory();
            }
            item.removeAllViews();
            item.destroyDrawingCache();
            item.destroy();
        }
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * True while the current view reports progress below 100, unless the start screen is shown.
     */
    public boolean isLoading() {
        return this.tabs.get(this.currentTabId) != null && this.tabs.get(this.currentTabId).getProgress() < 100 && !this.showingNavi;
    }

    public void showContainer() {
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
            this.browserActivity.updateUrlBar();
        }
    }

    /**
     * Goes back in three stages: within the current WebView's own history; otherwise to an earlier
     * stacked entry found by scanning downward; otherwise, on entry 0 off the start screen, it
     * opens the tab switcher. shouldClear records whether anything happened, and clearUrl runs
     * only then.
     */
    public void goBack() {
        boolean shouldClear = true;
        if (this.tabs != null && this.tabs.size() > 0) {
            WebView fastView = this.tabs.get(this.currentTabId);
            if (fastView != null && fastView.canGoBack()) {
                // With the start screen up, back first returns to the current page instead of
                // moving in its history.
                if (this.showingNavi) {
                    this.browserActivity.showCurrentTab();
                } else {
                    fastView.goBack();
                }
            } else if (fastView != null && fastView.getId() > 0) {
                int lastGoBack = -1;
                for (int i = this.currentTabId - 1; i >= 0; i--) {
                    WebView tmpV = tabs.get(i);
                    // While the current page is still loading the nearest earlier entry is taken
                    // whatever its title; once loaded, an entry qualifies only if its decoded
                    // title differs from its decoded URL and its URL differs from the current one.
                    // Example: entry 2 finished at page C, entry 1 titled with its own URL, entry
                    // 0 titled "News" at page A: entry 1 is skipped and entry 0 is shown. An entry
                    // with a null title reaches decode only in the loading case, where the
                    // exception skips it.
                    if (tmpV != null && (fastView.getProgress() < 100 || (tmpV.getUrl() != null && tmpV.getTitle() != null && !tmpV.getUrl().equals(tmpV.getTitle()) && !tmpV.getTitle().equals("")))) {
                        try {
                            String tmpTitle = URLDecoder.decode(tmpV.getTitle(), "utf-8");
                            String tmpUrl = URLDecoder.decode(tmpV.getUrl(), "utf-8");
                            if (fastView.getProgress() < 100) {
                                lastGoBack = i;
                                break;
                            }
                            if (tmpTitle != null && tmpUrl != null && !tmpTitle.equals(tmpUrl)
                                    && !tmpV.getUrl().equals(fastView.getUrl() == null ? "" : fastView.getUrl())) {
                                lastGoBack = i;
                                break;
                            }
                        } catch (Exception e) {
                            // tabs whose title or url cannot be decoded are skipped
                        }
                    }
                }
                // The switch keeps later entries so goForward can return to them, swaps the
                // attached view, re-applies settings, refreshes title and icon from the new entry
                // and pauses the rest.
                if (lastGoBack >= 0 && lastGoBack != this.currentTabId) {
                    if (!this.showingNavi) {
                        this.currentTabId = lastGoBack;
                        this.showingNavi = false;
                        this.container.removeAllViews();
                        this.container.addView(tabs.get(this.currentTabId), this.layoutParams);
                        applySettings(tabs.get(this.currentTabId), this.activity);
                        this.container.invalidate();
                        updateTitleAndIcon(tabs.get(this.currentTabId));
                        resumeCurrentTab();
                    } else {
                        this.browserActivity.showCurrentTab();
                    }
                } else {
                    shouldClear = false;
                }
            } else if (!this.showingNavi) {
                this.browserActivity.showTabSwitcher(0);
            } else {
                shouldClear = false;
            }
        } else {
            shouldClear = false;
        }
        if (shouldClear) {
            clearUrl();
        }
    }

    /**
     * Acts only off the start screen. Forward uses the current WebView's own history first; when
     * that is exhausted and an entry with the next id exists, it scans later entries upward with
     * goBack's title rules, except that a later entry with the current URL is not skipped.
     */
    public void goForward() {
        int lastGoForward = -1;
        boolean shouldClear = false;
        if (!(this.tabs == null || this.tabs.size() <= 0 || this.showingNavi)) {
            WebView fastView = this.tabs.get(this.currentTabId);
            if (fastView == null || !fastView.canGoForward()) {
                if (fastView == null || this.tabs.indexOfKey(fastView.getId() + 1) < 0) {
                    if (!this.tabOpened && this.showingNavi) {
                        this.browserActivity.showCurrentTab();
                        shouldClear = true;
                    }
                } else {
                    // size works as the bound on ids because keys run contiguously from 0.
                    int size = this.tabs.size();
                    for (int i = this.currentTabId + 1; i < size; i++) {
                        WebView tmpV = this.tabs.get(i);
                        if (tmpV != null && (fastView.getProgress() < 100 || (tmpV.getUrl() != null && tmpV.getTitle() != null && !tmpV.getUrl().equals(tmpV.getTitle()) && !tmpV.getTitle().equals("")))) {
                            try {
                                String tmpTitle = URLDecoder.decode(tmpV.getTitle(), "utf-8");
                                String tmpUrl = URLDecoder.decode(tmpV.getUrl(), "utf-8");
                                if (fastView.getProgress() < 100) {
                                    lastGoForward = i;
                                    break;
                                }
                                if (tmpTitle != null && tmpUrl != null && !tmpTitle.equals(tmpUrl)) {
                                    lastGoForward = i;
                                    break;
                                }
                            } catch (Exception e) {
                                // tabs whose title or url cannot be decoded are skipped
                            }
                        }
                    }
                    if (lastGoForward >= 0 && lastGoForward != this.currentTabId) {
                        if (!this.showingNavi) {
                            this.currentTabId = lastGoForward;
                            this.showingNavi = false;
                            this.container.removeAllViews();
                            this.container.addView(tabs.get(this.currentTabId), this.layoutParams);
                            applySettings(tabs.get(this.currentTabId), this.activity);
                            // Reads back the view's id, which equals its key, so currentTabId
                            // keeps the value just assigned.
                            this.currentTabId = tabs.get(this.currentTabId).getId();
                            this.container.invalidate();
                            updateTitleAndIcon(tabs.get(this.currentTabId));
                            resumeCurrentTab();
                        } else {
                            this.browserActivity.showCurrentTab();
                        }
                        shouldClear = true;
                    }
                }
            } else if (this.showingNavi) {
                this.browserActivity.showCurrentTab();
                shouldClear = true;
            } else {
                fastView.goForward();
                shouldClear = true;
            }
        }
        if (shouldClear) {
            clearUrl();
        }
    }

    /**
     * Does nothing for a view that has never loaded a URL.
     */
    public void reload() {
        FastView fv = this.tabs.get(this.currentTabId);
        if (!(fv == null || fv.getUrl() == null)) {
            fv.reload();
        }
    }

    /**
     * Mirrors goBack's decision without moving: true for own history or a qualifying earlier
     * entry. When there is no current view, or it is entry 0 without history, it returns true only
     * if neither tabOpened nor showingNavi is set.
     */
    public boolean canGoBack() {
        if (this.tabs != null && this.tabs.size() > 0) {
            WebView fastView = this.tabs.get(this.currentTabId);
            if (fastView != null && fastView.canGoBack()) {
                return true;
            }
            if (fastView != null && fastView.getId() > 0) {
                int lastGoBack = -1;
                for (int i = this.currentTabId - 1; i >= 0; i--) {
                    WebView tmpV = tabs.get(i);
                    if (tmpV != null && (fastView.getProgress() < 100 || (tmpV.getUrl() != null && tmpV.getTitle() != null && !tmpV.getUrl().equals(tmpV.getTitle()) && !tmpV.getTitle().equals("")))) {
                        try {
                            String tmpTitle = URLDecoder.decode(tmpV.getTitle(), "utf-8");
                            String tmpUrl = URLDecoder.decode(tmpV.getUrl(), "utf-8");
                            if (fastView.getProgress() < 100) {
                                lastGoBack = i;
                                break;
                            }
                            if (tmpTitle != null && tmpUrl != null && !tmpTitle.equals(tmpUrl)
                                    && !tmpV.getUrl().equals(fastView.getUrl() == null ? "" : fastView.getUrl())) {
                                lastGoBack = i;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return lastGoBack >= 0 && lastGoBack != this.currentTabId;
            }
        }
        return !(this.tabOpened || this.showingNavi);
    }

    /**
     * True when an entry with the next id exists or the view has forward history, and always false
     * on the start screen.
     */
    public boolean canGoForward() {
        WebView fastView = this.tabs.get(this.currentTabId);
        return (fastView != null && ((this.tabs.indexOfKey(fastView.getId() + 1) >= 0) || fastView.canGoForward())) && !this.showingNavi;
    }

    /**
     * Pushes an entry's title and favicon into the title row after a switch, with fallbacks when
     * the page has none; the activity's URL bar, progress and status-bar colour are updated only
     * if the view is on screen.
     */
    private void updateTitleAndIcon(FastView view) {
        if (view != null) {
            String title = view.getTitle() == null ? this.activity.getString(R.string.ga) : view.getTitle();
            this.titleBar.setTitle(title);
            // TabTitle.setIcon scales the bitmap to its icon size, so either the favicon or the
            // decoded fallback can be passed.
            Bitmap icon = view.getFavicon() == null ? BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.fq) : view.getFavicon();
            this.titleBar.setIcon(icon);
            if (view.isShown()) {
                this.browserActivity.updateUrlBar();
                this.browserActivity.onLoadProgressChanged(view.getProgress());
                this.browserActivity.setStatusBarColor(getPageColor());
            }
        }
    }

    public boolean hasUrl() {
        return this.url != null && !this.url.isEmpty();
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Resets the download data to an empty string, not null, so hasUrl turns false, and hides the
     * activity's download button.
     */
    public void clearUrl() {
        this.url = "";
        this.browserActivity.hideDownloadButton();
    }

    public FrameLayout getContainer() {
        return this.container;
    }

    /**
     * Creates and appends a view only when the stack is empty and the start screen is off;
     * otherwise returns the view at currentTabId, which is null only for an empty stack with the
     * start screen up.
     */
    public FastView getCurrentTab() {
        if (this.tabs.size() <= 0 && !this.showingNavi) {
            FastView webView = buildTab();
            webView.setId(this.nextTabId);
            this.currentTabId = this.nextTabId;
            this.nextTabId++;
            this.tabs.append(this.currentTabId, webView);
        }
        return this.tabs.get(this.currentTabId);
    }

    /**
     * Like getCurrentTab but also creates a view while the start screen is up, then makes the
     * current view the attached child and clears showingNavi.
     */
    public FastView showCurrentTab() {
        if (this.tabs.size() <= 0) {
            FastView webView = buildTab();
            webView.setId(this.nextTabId);
            this.currentTabId = this.nextTabId;
            this.nextTabId++;
            this.tabs.append(this.currentTabId, webView);
        }
        FastView fastView = this.tabs.get(this.currentTabId);
        if (fastView != null) {
            this.container.removeAllViews();
            this.showingNavi = false;
            this.container.addView(fastView, this.layoutParams);
        }
        return fastView;
    }

    /**
     * Pauses every entry and un-highlights the title row; onResume resumes only the current entry
     * and highlights the row.
     */
    public void onPause() {
        pauseAllTabs();
        if (this.titleBar != null) {
            this.titleBar.deselect();
        }
    }

    public void onResume() {
        resumeAllTabs();
        if (this.titleBar != null) {
            this.titleBar.select();
        }
    }

    /**
     * Loads a typed or page URL. The start screen is dismissed through the activity first, and
     * schemes handleScheme consumes never reach a WebView. With quick-back on, each http(s) URL
     * gets a new view that starts loading, then forward entries above currentTabId are destroyed
     * and the new view is pushed at nextTabId. Otherwise a URL accepted by UrlUtils.isUrl loads
     * into the current view and any other text is dropped.
     */
    public synchronized void loadUrl(String url) {
        if (this.showingNavi) {
            this.browserActivity.showCurrentTab();
        }
        String normalized = UrlUtils.normalizeUrl(url);
        if (!handleScheme(normalized)) {
            if (this.prefs.isQuickBack() && (normalized.startsWith("http://") || normalized.startsWith("https://"))) {
                FastView w = new FastView(this.activity);
                configureView(this.activity, w);
                w.loadUrl(normalized);
                // Example: keys 0, 1 and 2 with entry 1 shown and nextTabId 3: entry 2 is
                // destroyed and deleted, nextTabId becomes 2, and the new view takes key 2 and
                // becomes current, so the old forward page is lost.
                if (nextTabId > currentTabId + 1) {
                    for (int i = tabs.size() - 1; i > currentTabId; i--) {
                        destroyTab(tabs.get(i));
                        tabs.delete(i);
                    }
                    nextTabId = currentTabId + 1;
                }
                w.setId(nextTabId);
                currentTabId = nextTabId;
                nextTabId++;
                tabs.append(currentTabId, w);
                this.showingNavi = false;
                this.container.removeAllViews();
                this.container.addView(w, this.layoutParams);
            } else if (UrlUtils.isUrl(normalized)) {
                this.container.removeAllViews();
                // getCurrentTab is called again each time; with a non-empty stack it returns the
                // same view.
                this.container.addView(getCurrentTab(), this.layoutParams);
                if (getCurrentTab() != null) {
                    getCurrentTab().loadUrl(normalized);
                }
            }
        }
        // Runs on every path, including consumed schemes, so only the current entry stays resumed.
        resumeCurrentTab();
    }

    /**
     * The start screen returns its own string resource here, a different one from the title
     * setShowingNavi writes into the title row.
     */
    public String getTitle() {
        if (this.showingNavi) {
            return ResourceUtils.getString(this.context, R.string.e8);
        }
        return this.titleBar.getTitle();
    }

    /**
     * Returns an empty string, never null, when there is no page or the start screen is shown.
     */
    public String getCurrentUrl() {
        if (this.tabs.get(this.currentTabId) == null || this.tabs.get(this.currentTabId).getUrl() == null || this.showingNavi) {
            return "";
        }
        return this.tabs.get(this.currentTabId).getUrl();
    }

    /**
     * Returns the current URL with prefix removed and URL-decoded. Local pages under the app's
     * files directory or assets and the start screen give an empty string; a URL not starting with
     * prefix comes back unchanged and undecoded; if decoding fails the stripped text is returned
     * raw. Example: prefix P and URL P followed by "a%20b" give "a b".
     */
    public String getUrlSuffix(String prefix) {
        String url = "";
        if (this.tabs.get(this.currentTabId) == null || this.tabs.get(this.currentTabId).getUrl() == null || this.tabs.get(this.currentTabId).getUrl().startsWith("file://" + this.context.getFilesDir().getPath()) || this.tabs.get(this.currentTabId).getUrl().startsWith("file:///android_asset/") || this.showingNavi) {
            return url;
        }
        url = this.tabs.get(this.currentTabId).getUrl();
        if (!url.startsWith(prefix)) {
            return url;
        }
        url = url.substring(prefix.length());
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Lets shouldOverrideUrlLoading route a link through loadUrl and then report it as handled, so
     * the WebView does not load it a second time.
     */
    private boolean loadAndConsume(String normalized) {
        loadUrl(normalized);
        return true;
    }

    private boolean handleScheme(String url) {
        if (url.startsWith("mailto:")) {
            if (MailTo.isMailTo(url)) {
                MailTo mailTo = MailTo.parse(url);
                Intent i = IntentUtils.createMailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                try {
                    this.activity.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (url.startsWith("tel:")) {
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                this.activity.startActivity(callIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("magnet:")) {
            IntentUtils.openMagnet(this.activity, url);
            return true;
        } else if (url.startsWith("intent://")) {
            IntentUtils.openExternal(this.activity, url);
            return true;
        } else if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || url.startsWith("javascript:") || url.startsWith("about:") || url.startsWith("folder://") || !url.contains("://")) {
            return false;
        } else {
            IntentUtils.openExternal(this.activity, url);
            return true;
        }
    }

    /**
     * Returns -1 on the start screen, the same value storeTag and refreshTag use when no colour
     * has been sampled.
     */
    public int getPageColor() {
        if (!this.showingNavi) {
            return getColorFromTag(getCurrentTab());
        }
        return -1;
    }

    /**
     * Attaches an empty TabTag to a view that has none and returns its colour; if the tag has
     * another type the cast fails, which is logged, and the fresh TabTag's colour is returned
     * without being attached.
     */
    private int getColorFromTag(WebView w) {
        if (w == null) {
            w = getCurrentTab();
        }
        if (w == null) {
            return -1;
        }
        TabTag tabTag = new TabTag();
        if (w.getTag() == null) {
            w.setTag(tabTag);
        } else {
            try {
                tabTag = (TabTag) w.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tabTag.getColor();
    }

    /**
     * Samples the view's top-edge colour with DimenUtils.getTopEdgeColor and stores it when the
     * tag was invalidated or the colour changed since the last sample. If the page has no host yet
     * nothing is stored and tagInvalidated stays set, so the next call tries again. Called 150 ms
     * after a page finishes and whenever a favicon arrives.
     */
    private void syncTag() {
        WebView w = getCurrentTab();
        if (w == null) {
            storeTag(null, -1);
            return;
        }
        if (this.tagInvalidated || this.lastColorSeen != DimenUtils.getTopEdgeColor(w)) {
            this.lastDomainLabel = UrlUtils.getHost(w.getUrl());
            if (this.lastDomainLabel != null && !this.lastDomainLabel.isEmpty()) {
                this.lastColorSeen = DimenUtils.getTopEdgeColor(w);
                storeTag(w, this.lastColorSeen);
                this.tagInvalidated = false;
            }
        }
    }

    /**
     * Writes color into the view's TabTag, creating it if absent, and pushes it to the status bar
     * only while the view is on screen; with no view the status bar changes only on the start
     * screen.
     */
    private void storeTag(WebView w, int color) {
        if (w != null) {
            TabTag tabTag = new TabTag(color);
            if (w.getTag() == null) {
                w.setTag(tabTag);
            } else {
                try {
                    ((TabTag) w.getTag()).setColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (w.isShown()) {
                this.browserActivity.setStatusBarColor(color);
            }
        } else if (this.showingNavi) {
            this.browserActivity.setStatusBarColor(color);
        }
    }

    /**
     * Runs at every page start. A new host, or no colour sampled yet, resets the cached colour to
     * -1 and sets tagInvalidated so the next syncTag samples afresh; the same host keeps the
     * cached colour for the new page. Example: moving within one site keeps its colour, while
     * opening another site shows -1 until the page finishes.
     */
    private void refreshTag() {
        WebView w = getCurrentTab();
        if (w == null) {
            storeTag(null, -1);
        } else if (this.lastDomainLabel == null || !this.lastDomainLabel.equalsIgnoreCase(UrlUtils.getHost(w.getUrl())) || this.lastColorSeen == -1) {
            this.tagInvalidated = true;
            this.lastColorSeen = -1;
            storeTag(w, this.lastColorSeen);
            this.lastDomainLabel = UrlUtils.getHost(w.getUrl());
        } else {
            this.tagInvalidated = false;
            storeTag(w, this.lastColorSeen);
        }
    }

    /**
     * Only long presses are handled; every other gesture keeps SimpleOnGestureListener's default
     * behaviour.
     */
    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        private LongPressListener() {
        }

        public void onLongPress(MotionEvent e) {
            WebTabManager.this.browserActivity.requestLinkHref();
        }
    }

    /**
     * The clickable, swipeable row for this tab: a single-line TextView with the favicon at the
     * start and an arrow drawable at the end. Its tabId is assigned from outside through setTabId
     * and passed back to the activity on click and dismiss.
     */
    public class TabTitle {
        private final TextView titleView;
        private final Drawable arrowDrawable;
        private final Context context;
        private String title;
        private int tabId = 0;
        private Bitmap currentIcon;
        private final Bitmap defaultIcon;
        private final int iconSize;
        private boolean selected;

        @SuppressLint({"InflateParams"})
        public TabTitle(Context context) {
            this.selected = false;
            this.defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fq);
            this.currentIcon = this.defaultIcon;
            this.title = WebTabManager.this.activity.getString(WebTabManager.this.showingNavi ? R.string.e7 : R.string.bd);
            this.context = context;
            this.iconSize = DimenUtils.dp(context, 20);
            this.arrowDrawable = ResourceUtils.getDrawable(context, R.drawable.f2);
            // The arrow is 1.5 times the icon size; with iconSize at 20 dp in pixels, it is 30 dp
            // square.
            this.arrowDrawable.setBounds(0, 0, (this.iconSize * 3) / 2, (this.iconSize * 3) / 2);
            this.titleView = new TextView(WebTabManager.this.activity);
            this.titleView.setGravity(Gravity.CENTER_VERTICAL);
            this.titleView.setMaxLines(1);
            this.titleView.setTextColor(ResourceUtils.getColor(context, R.color.b0));
            this.titleView.setPadding(DimenUtils.dp(context, 20), DimenUtils.dp(context, 10), DimenUtils.dp(context, 20), DimenUtils.dp(context, 10));
            this.titleView.setCompoundDrawablePadding(DimenUtils.dp(context, 10));
            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(context, R.dimen.ck));
            this.titleView.setClickable(true);
            this.titleView.setText(this.title);
            // Passes iconSize * 3, 60 dp in pixels, to TouchListener; a dismiss reported through
            // either onDismiss overload closes this tab by its id.
            this.titleView.setOnTouchListener(new TouchListener(this.titleView, null, this.iconSize * 3, new TouchListener.Callback() {
                public boolean onDown(Object tag) {
                    return true;
                }

                public void onDismiss(View view, Object token) {
                    WebTabManager.this.browserActivity.closeTabById(TabTitle.this.tabId);
                }

                public void onDismiss() {
                    WebTabManager.this.browserActivity.closeTabById(TabTitle.this.tabId);
                }
            }));
            // Clicks are ignored after destroy so a torn-down manager is not selected again.
            this.titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!WebTabManager.this.isDestroyed()) {
                        WebTabManager.this.browserActivity.selectTabById(TabTitle.this.tabId);
                    }
                }
            });
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Null or empty titles fall back to a fixed string resource so the row never shows blank
         * text.
         */
        public void setTitle(String title) {
            if (title == null || title.isEmpty()) {
                title = WebTabManager.this.activity.getString(R.string.ga);
            }
            this.title = title;
            this.titleView.setText(title);
        }

        /**
         * Scales the bitmap to iconSize square; null or recycled bitmaps use the default icon
         * unscaled. Icon and arrow are set as start and end compound drawables, using the relative
         * variant on RTL layouts from API 17.
         */
        public void setIcon(Bitmap bitmap) {
            this.currentIcon = (bitmap == null || bitmap.isRecycled()) ? null : Bitmap.createScaledBitmap(bitmap, this.iconSize, this.iconSize, true);
            if (this.currentIcon == null) {
                this.currentIcon = this.defaultIcon;
            }
            Drawable drawable = new BitmapDrawable(null, this.currentIcon);
            drawable.setBounds(0, 0, this.iconSize, this.iconSize);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !Toaster.isRtlLayout()) {
                this.titleView.setCompoundDrawables(drawable, null, this.arrowDrawable, null);
            } else {
                this.titleView.setCompoundDrawablesRelative(drawable, null, this.arrowDrawable, null);
            }
        }

        public TextView getTitleView() {
            return this.titleView;
        }

        /**
         * Selection shows as bold text, DimenUtils.setTextSelected and a highlight colour; the
         * selected flag is what isTitleSelected reports.
         */
        public void select() {
            if (this.titleView != null) {
                this.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                DimenUtils.setTextSelected(this.titleView, true);
                this.titleView.setBackgroundColor(ResourceUtils.getColor(this.context, R.color.a3));
                this.selected = true;
            }
        }

        public void deselect() {
            if (this.titleView != null) {
                this.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                DimenUtils.setTextSelected(this.titleView, false);
                this.titleView.setBackgroundColor(Color.TRANSPARENT);
                this.selected = false;
            }
        }

        public int getTabId() {
            return this.tabId;
        }

        public void setTabId(int id) {
            this.titleView.setId(id);
            this.tabId = id;
        }

        public boolean isSelected() {
            return this.selected;
        }
    }

    /**
     * One instance per view; it forwards page events to the activity and title row and answers the
     * page's dialogs, permission requests, window requests and file choosers.
     */
    public class ChromeClient extends WebChromeClient {
        final Context context;

        ChromeClient(Context context) {
            this.context = context;
        }

        /**
         * Messages containing "cannot load" are dropped; the rest go to the activity log with
         * line, level and source. Returning true marks the message as handled.
         */
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = "----" + consoleMessage.lineNumber() + " " + consoleMessage.messageLevel() + " " + consoleMessage.message() + " \nat: " + consoleMessage.sourceId();
            if (!msg.contains("cannot load")) {
                WebTabManager.this.browserActivity.logMessage(msg);
            }
            return true;
        }

        /**
         * Progress reaches the activity only for a view on screen off the start screen. Site
         * scripts are injected once per load when progress first reaches 30 after navStarted: for
         * 10, 40 and 80 the call happens at 40 only, and a new load reporting below 30 re-arms it.
         * progressDispatched is shared by all views.
         */
        public void onProgressChanged(WebView view, int p) {
            if (view.isShown() && !WebTabManager.this.showingNavi) {
                WebTabManager.this.browserActivity.onLoadProgressChanged(p);
            }
            if (p < 30) {
                WebTabManager.this.progressDispatched = false;
            } else if (!WebTabManager.this.progressDispatched && WebTabManager.this.navStarted) {
                WebTabManager.this.progressDispatched = true;
                WebTabManager.this.browserActivity.injectSiteScripts(view);
            }
        }

        /**
         * The icon goes to the title row even when the view is off screen; syncTag then resamples
         * the colour.
         */
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (!WebTabManager.this.showingNavi) {
                WebTabManager.this.titleBar.setIcon(icon);
            }
            WebTabManager.this.syncTag();
        }

        /**
         * The title and the view's URL are recorded in the activity on every change, including on
         * the start screen; setTitle(null) shows the fallback string.
         */
        public void onReceivedTitle(WebView view, String title) {
            if (view.isShown() && !WebTabManager.this.showingNavi) {
                WebTabManager.this.browserActivity.updateUrlBar();
            }
            if (!WebTabManager.this.showingNavi) {
                if (title != null) {
                    WebTabManager.this.titleBar.setTitle(title);
                } else {
                    WebTabManager.this.titleBar.setTitle(null);
                }
            }
            WebTabManager.this.browserActivity.recordVisit(title, view.getUrl());
        }

        /**
         * The prompt names the host for a URL origin, or the origin cut to 50 characters plus
         * "..."; both buttons pass retain = true so WebView remembers the answer for that origin.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            String message = "";
            if (UrlUtils.isUrl(origin)) {
                message = UrlUtils.getHost(origin);
            } else if (origin.length() > 50) {
                message = origin.subSequence(0, 50) + "...";
            } else {
                message = origin;
            }
            new ConfirmDialog(WebTabManager.this.activity, message + " " + WebTabManager.this.activity.getString(R.string.f0), WebTabManager.this.activity.getString(R.string.az), new View.OnClickListener() {
                public void onClick(View v) {
                    callback.invoke(origin, true, true);
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    callback.invoke(origin, false, true);
                }
            }).show();
        }

        /**
         * Runs on the UI thread and grants exactly the requested resources when
         * Toaster.checkPermission accepts them, otherwise denies the whole request, so every
         * request ends in grant or deny.
         */
        public void onPermissionRequest(final PermissionRequest request) {
            if (request != null) {
                WebTabManager.this.activity.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        if (Toaster.checkPermission(ChromeClient.this.context, request.getResources())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        }

        /**
         * Each JavaScript dialog handler returns true and finishes the JsResult from a button,
         * since the page waits on it; setCancelable(false) keeps a back press from leaving it
         * pending. Here the neutral button cancels.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getResources().getString(R.string.d7)).setMessage(message).setCancelable(false).setPositiveButton(WebTabManager.this.activity.getResources().getString(R.string.bn), new View.OnClickListener() {
                public void onClick(View view) {
                    result.confirm();
                }
            }).setNeutralButton(WebTabManager.this.activity.getResources().getString(R.string.dz), new View.OnClickListener() {
                public void onClick(View view) {
                    result.cancel();
                }
            }).show();
            return true;
        }

        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getResources().getString(R.string.d7)).setMessage(message).setCancelable(false).setPositiveButton(WebTabManager.this.activity.getResources().getString(R.string.bn), new View.OnClickListener() {
                public void onClick(View view) {
                    result.confirm();
                }
            }).setNegativeButton(WebTabManager.this.activity.getResources().getString(R.string.bf), new View.OnClickListener() {
                public void onClick(View view) {
                    result.cancel();
                }
            }).show();
            return true;
        }

        /**
         * The typed text goes back to the page through confirm(input); the other InputCallback
         * arguments are not used.
         */
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,final JsPromptResult result) {
            new InputDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getResources().getString(R.string.d7)).setCancelable(false).setInput(message, defaultValue).setPositiveButton(WebTabManager.this.activity.getResources().getString(R.string.bg), new InputDialogBuilder.InputCallback() {
                public void onInput(String input, String s, String s2, boolean c) {
                    result.confirm(input);
                }
            }).setNegativeButton(WebTabManager.this.activity.getResources().getString(R.string.bf), new View.OnClickListener() {
                public void onClick(View view) {
                    result.cancel();
                }
            }).show();
            return true;
        }

        /**
         * Confirm lets the page unload and navigation continue; cancel keeps the current page.
         */
        public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
            new AlertDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getResources().getString(R.string.c_)).setMessage(message).setCancelable(false).setPositiveButton(WebTabManager.this.activity.getResources().getString(R.string.eu), new View.OnClickListener() {
                public void onClick(View view) {
                    result.confirm();
                }
            }).setNegativeButton(WebTabManager.this.activity.getResources().getString(R.string.fw), new View.OnClickListener() {
                public void onClick(View view) {
                    result.cancel();
                }
            }).show();
            return true;
        }

        /**
         * Returning true tells WebView a window will be created; the activity receives resultMsg
         * and has to deliver a WebView through it.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebTabManager.this.browserActivity.handleNewWindow(isUserGesture, resultMsg);
            return true;
        }

        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        /**
         * Three overloads for WebView versions before onShowFileChooser; all hand the single-URI
         * callback to the activity and ignore accept type and capture.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            WebTabManager.this.browserActivity.startFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            WebTabManager.this.browserActivity.startFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            WebTabManager.this.browserActivity.startFileChooser(uploadMsg);
        }

        /**
         * Returning true means the activity now holds filePathCallback and has to invoke it.
         */
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            WebTabManager.this.browserActivity.startFileChooser(filePathCallback, fileChooserParams);
            return true;
        }

        public Bitmap getDefaultVideoPoster() {
            return WebTabManager.this.browserActivity.getDefaultVideoPoster();
        }

        public View getVideoLoadingProgressView() {
            return WebTabManager.this.browserActivity.getPlaceholderView();
        }

        /**
         * The activity leaves fullscreen before the base call.
         */
        public void onHideCustomView() {
            WebTabManager.this.browserActivity.exitFullscreen();
            super.onHideCustomView();
        }

        /**
         * From KitKat this two-argument form is used with orientation -1; the deprecated
         * three-argument form below covers Jelly Bean MR2 and earlier, so each release enters
         * fullscreen through one path.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebTabManager.this.browserActivity.enterFullscreen(view, -1, callback);
                super.onShowCustomView(view, callback);
            }
        }

        @Deprecated
        public void onShowCustomView(View view, int orientation, CustomViewCallback callback) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WebTabManager.this.browserActivity.enterFullscreen(view, orientation, callback);
                super.onShowCustomView(view, orientation, callback);
            }
        }
    }

    /**
     * Registered as the JavaScript object via in every page. Its methods run on WebView's
     * JavaScript thread, not the UI thread, so log posts to the UI thread and the download and
     * search calls use the activity's UI-thread variants.
     */
    private class JsBridge {
        /**
         * Written by onPageStarted on the UI thread and read here on the JavaScript thread, hence
         * volatile.
         */
        private volatile String pageUrl;

        private JsBridge() {
        }

        /**
         * Bookmark calls are answered only while the last started page lies under the bundled home
         * assets; other pages get an empty string or no effect.
         */
        private boolean isHomePage() {
            String current = this.pageUrl;
            return current != null && current.startsWith("file:///android_asset/home/");
        }

        @JavascriptInterface
        public void log(final String message) {
            WebTabManager.this.browserActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    WebTabManager.this.browserActivity.logMessage(message);
                    CrashReporter.log("web", message);
                }
            });
        }

        @JavascriptInterface
        public void getDownloadData(String downData) {
            WebTabManager.this.setUrl(downData);
            WebTabManager.this.browserActivity.onDownloadDetected(downData);
            CrashReporter.log("web", downData);
        }

        @JavascriptInterface
        public void download(String downData) {
            WebTabManager.this.browserActivity.downloadFileOnUiThread(downData);
        }

        @JavascriptInterface
        public String favoritesData() {
            if (!isHomePage()) {
                return "";
            }
            return WebTabManager.this.browserActivity.getBookmarksJson();
        }

        @JavascriptInterface
        public String recommendFavoritesData() {
            if (!isHomePage()) {
                return "";
            }
            return WebTabManager.this.browserActivity.getBookmarkTreeJson();
        }

        @JavascriptInterface
        public void visitFavorite(String url, String title) {
            if (!isHomePage()) {
                return;
            }
            WebTabManager.this.browserActivity.addBookmark(url, title);
        }

        @JavascriptInterface
        public void removeFavorite(String url) {
            if (!isHomePage()) {
                return;
            }
            WebTabManager.this.browserActivity.deleteBookmarkFolder(url);
        }

        @JavascriptInterface
        public void searchText(String text) {
            WebTabManager.this.browserActivity.loadUrlOnUiThread(text);
        }

        @JavascriptInterface
        public void shareText(String text) {
            IntentUtils.shareText(WebTabManager.this.context, text);
        }
    }

    /**
     * One per view. It keeps the title row, status-bar colour and script injection in step with
     * page loads, blocks requests through AdBlocker, and asks the user about HTTP auth,
     * certificate errors and form resubmission.
     */
    private class PageClient extends WebViewClient {
        /**
         * The single host whose certificate error the user last accepted on this view; accepting
         * another host replaces it.
         */
        private String sslApprovedHost;
        final Context context;

        PageClient(Context context) {
            this.sslApprovedHost = null;
            this.context = context;
        }

        /**
         * On finish: URL bar update and page event 1 for a visible page, flag and analytics
         * updates, title refresh, another script injection if navStarted, then a colour sample 150
         * ms later.
         */
        public void onPageFinished(WebView view, String url) {
            if (view.isShown() && !WebTabManager.this.showingNavi) {
                WebTabManager.this.browserActivity.updateUrlBar();
                WebTabManager.this.browserActivity.logPageEvent(1);
            }
            if (url != null) {
                // Sets the experiment flag the first time a finished URL contains one of the
                // listed substrings; once it is set the substring checks are skipped.
                if (!(WebTabManager.this.prefs.isExperimentFlag() || (!url.contains("xnxx") && !url.contains("xvideos") && !url.contains("xhamster") && !url.contains("pornhub") && !url.contains("porn")))) {
                    WebTabManager.this.prefs.setExperimentFlag(true);
                }
                // Analytics are logged only for URLs starting with http or HTTP in exactly those
                // cases, so file and asset pages are left out.
                if (url.startsWith("http") || url.startsWith("HTTP")) {
                    AnalyticsLogger.logWebSelect(WebTabManager.this.activity, url);
                    AnalyticsLogger.logWebsiteVisit(WebTabManager.this.activity, url);
                }
            }
            if (!WebTabManager.this.showingNavi) {
                if (view.getTitle() == null || view.getTitle().trim().isEmpty()) {
                    WebTabManager.this.titleBar.setTitle(null);
                } else {
                    WebTabManager.this.titleBar.setTitle(view.getTitle());
                }
            }
            // Injection also happens from onProgressChanged at 30 percent, so a page can receive
            // the scripts twice per load.
            if (WebTabManager.this.navStarted) {
                WebTabManager.this.browserActivity.injectSiteScripts(view);
            }
            // The Handler binds to the UI thread's looper, on which this callback runs; the 150 ms
            // delay gives the page time to draw before its top edge is sampled.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WebTabManager.this.syncTag();
                }
            }, 150);
        }

        /**
         * The bridge learns the new URL for its home-page checks, refreshTag decides from the new
         * host whether to drop the cached colour, and clearUrl drops download data left from the
         * previous page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            JsBridge bridge = WebTabManager.this.bridges.get(view);
            if (bridge != null) {
                bridge.pageUrl = url;
            }
            WebTabManager.this.navStarted = true;
            if (view.isShown() && !WebTabManager.this.showingNavi) {
                WebTabManager.this.browserActivity.updateUrlBar();
                WebTabManager.this.browserActivity.logPageEvent(-1);
                WebTabManager.this.browserActivity.logPageEvent(0);
            }
            if (!WebTabManager.this.showingNavi) {
                WebTabManager.this.titleBar.setIcon(WebTabManager.this.defaultIcon);
            }
            WebTabManager.this.refreshTag();
            WebTabManager.this.clearUrl();
            // If the page's own URL matches the blocker, blocking is switched off for that page's
            // requests; adBlockOn is one manager-wide flag, so the latest page start in any view
            // decides it.
            WebTabManager.this.adBlockOn = !WebTabManager.this.adBlocker.shouldBlock(url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Clearing navStarted stops both script-injection paths until the next page start; the
            // newer overload below leaves it set.
            WebTabManager.this.navStarted = false;
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Called off the UI thread for every request. A blocked request is counted, its estimated
         * saved data added to prefs, and an empty response returned so nothing is fetched. An
         * unblocked request with a .mp4, .3gp or .flv extension is remembered in videoUrl before
         * default handling.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String uri = request.getUrl().toString();
                if (WebTabManager.this.adBlockOn && WebTabManager.this.adBlocker.shouldBlock(uri)) {
                    WebTabManager.this.prefs.incrementBlockedTimes();
                    // estimate of the data saved by the blocked request
                    int saveData = UrlUtils.estimateSize(uri);
                    // The estimate doubles for user-agent setting 5 and grows by a fifth, with
                    // integer division, for images setting 2: an estimate of 101 becomes 202 and
                    // then 242.
                    if (WebTabManager.this.prefs.getUserAgent() == 5) {
                        saveData *= 2;
                    }
                    if (WebTabManager.this.prefs.getImages() == 2) {
                        saveData = (saveData * 6) / 5;
                    }
                    WebTabManager.this.prefs.addSaveData(saveData);
                    return AppConstants.emptyResponse;
                }
                if (uri != null) {
                    String extension = FileUtils.getFileExtension(uri);
                    if (".mp4".equalsIgnoreCase(extension) || ".3gp".equalsIgnoreCase(extension) || ".flv".equalsIgnoreCase(extension)) {
                        WebTabManager.this.videoUrl = uri;
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Pre-Lollipop path: from Lollipop the request overload above does the blocking, so this
         * one passes straight through. Here saved data is added only on network type 2, unlike the
         * newer path.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !WebTabManager.this.adBlockOn || !WebTabManager.this.adBlocker.shouldBlock(url)) {
                return super.shouldInterceptRequest(view, url);
            }
            WebTabManager.this.prefs.incrementBlockedTimes();
            if (UrlUtils.getNetworkType(this.context) == 2) {
                int saveData = UrlUtils.estimateSize(url);
                if (WebTabManager.this.prefs.getUserAgent() == 5) {
                    saveData *= 2;
                }
                if (WebTabManager.this.prefs.getImages() == 2) {
                    saveData = (saveData * 6) / 5;
                }
                WebTabManager.this.prefs.addSaveData(saveData);
            }
            return AppConstants.emptyResponse;
        }

        /**
         * Both fields are trimmed before proceed; the negative button cancels the authentication.
         */
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            new InputDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getString(R.string.g4)).setMultiField(true).setInput(WebTabManager.this.activity.getString(R.string.e6), "").addInput(WebTabManager.this.activity.getString(R.string.e3), "").setPositiveButton(WebTabManager.this.activity.getString(R.string.g4), new InputDialogBuilder.InputCallback() {
                public void onInput(String input1, String input2, String s, boolean c) {
                    handler.proceed(input1.trim(), input2.trim());
                }
            }).setNegativeButton(WebTabManager.this.activity.getString(R.string.b1), new View.OnClickListener() {
                public void onClick(View view) {
                    handler.cancel();
                }
            }).show();
        }

        /**
         * sslApprovedHost belongs to this view's PageClient, so an approval does not carry over to
         * other views, and the comparison uses UrlUtils.getHost of the failing URL.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // a name mismatch passes only between catalogue sites: page and certificate both
            boolean trustedMismatch = error.getPrimaryError() == SslError.SSL_IDMISMATCH
                    && view != null && view.getUrl() != null && UrlUtils.isTrustedHost(view.getUrl())
                    && UrlUtils.isTrustedHost("https://" + error.getCertificate().getIssuedTo().getCName());
            if (trustedMismatch || UrlUtils.getHost(error.getUrl()).equals(this.sslApprovedHost)) {
                handler.proceed();
                return;
            }
            // every other certificate error needs the user's consent, given for one host
            new AlertDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getString(R.string.g5)).setMessage(WebTabManager.this.activity.getString(R.string.f1)).setCancelable(true).setPositiveButton(WebTabManager.this.activity.getString(R.string.bn), new View.OnClickListener() {
                public void onClick(View view) {
                    // Stored before proceeding so later errors from the same host on this view
                    // pass without a dialog.
                    PageClient.this.sslApprovedHost = UrlUtils.getHost(error.getUrl());
                    handler.proceed();
                }
            }).setNegativeButton(WebTabManager.this.activity.getString(R.string.bf), new View.OnClickListener() {
                public void onClick(View view) {
                    handler.cancel();
                }
            }).show();
        }

        /**
         * Exactly one of the two messages is sent, chosen by the button.
         */
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
            new AlertDialogBuilder(WebTabManager.this.activity).init().setTitle(WebTabManager.this.activity.getString(R.string.g2)).setMessage(WebTabManager.this.activity.getString(R.string.ez)).setCancelable(true).setPositiveButton(WebTabManager.this.activity.getString(R.string.bn), new View.OnClickListener() {
                public void onClick(View view) {
                    resend.sendToTarget();
                }
            }).setNegativeButton(WebTabManager.this.activity.getString(R.string.bf), new View.OnClickListener() {
                public void onClick(View view) {
                    dontResend.sendToTarget();
                }
            }).show();
        }

        /**
         * Normalises the URL and lets handleScheme consume external schemes; with quick-back on,
         * every remaining link goes through loadUrl (a new entry for http and https) and true is
         * returned, otherwise the WebView loads the normalised URL itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String normalized = UrlUtils.normalizeUrl(url);
            if (WebTabManager.this.handleScheme(normalized)) {
                return true;
            }
            if (WebTabManager.this.prefs.isQuickBack()) {
                return WebTabManager.this.loadAndConsume(normalized);
            }
            return super.shouldOverrideUrlLoading(view, normalized);
        }
    }
}
