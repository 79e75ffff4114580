/*
 * Runs the browser's main screen. It keeps a list of WebTabManager windows with one current
 * window, whose container alone sits in webHolder, turns address-bar text into a URL or a search,
 * and shows or hides the start page, the windows list and the downloads and menu panels.
 * WebTabManager, DownloadManager and the broadcast receiver call its public methods to report
 * progress, page state, detected videos, fullscreen and file-picker requests; several of these
 * move their work onto the UI thread. onCreate must create the download adapter and the first
 * window before onResume runs, because later code uses currentWindow and downloadAdapter without
 * null checks.
 */
package com.valnoria.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.BrowserApp;
import com.valnoria.adapter.CommonViewHolder;
import com.valnoria.adapter.ListRecyclerAdapter;
import com.valnoria.constants.AppConstants;
import com.valnoria.constants.JsSnippets;
import com.valnoria.constants.SiteCatalog;
import com.valnoria.download.DownloadAdapter;
import com.valnoria.download.DownloadManager;
import com.valnoria.receiver.BrowserBroadcastReceiver;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.dialog.RadioDialogBuilder;
import com.valnoria.ui.dialog.confirm.ConfirmDialog;
import com.valnoria.ui.setting.GeneralSettings;
import com.valnoria.ui.setting.PasswordSettings;
import com.valnoria.ui.view.WebTabManager;
import com.valnoria.util.AnalyticsLogger;
import com.valnoria.util.CrashReporter;
import com.valnoria.util.DimenUtils;
import com.valnoria.util.SoftKeyboardWatcher;
import com.valnoria.util.Toaster;
import com.valnoria.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main window: the address bar, one WebTabManager per window, the start page, the windows
 * list and the downloads panel.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * Prefix used when the search engine setting is 2; the query is appended after Uri.encode.
     */
    private static final String bingSearchUrl = "https://www.bing.com/search?q=";
    /**
     * Indexed by settings.getBrowserOrientation(), so that setting must stay within 0 to 3; for
     * example 2 locks the screen to portrait and 0 leaves it unspecified.
     */
    private static final int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
    /**
     * onActivityResult handles a result only when its request code equals this.
     */
    private static final int REQUEST_FILE = 1;

    /**
     * Every open window in creation order; the windows button shows its size and closeTabById
     * falls back to its last element.
     */
    private final List<WebTabManager> windows = new ArrayList<>();
    private WebTabManager currentWindow;
    /**
     * Increases by one for each added window and is never reset, so a title id is not reused after
     * its window closes; closeTabById and selectTabById find windows by this id.
     */
    private int nextTitleId;
    private AppSettings settings;
    private EditText urlBar;
    private ProgressBar progressBar;
    private Button videoButton;
    private Button actionButton;
    private Button windowsButton;
    private FrameLayout webHolder;
    private FrameLayout fullscreenHolder;
    private RecyclerView startPage;
    private View windowsPanel;
    private View downloadsPanel;
    private View menuPanel;
    private LinearLayout windowList;
    private DownloadAdapter downloadAdapter;
    private BrowserBroadcastReceiver receiver;
    private SoftKeyboardWatcher keyboardWatcher;
    private int defaultStatusBarColor;
    private int lastX, lastY;
    /**
     * Last state given to logPageEvent: -1 none, 0 loading, 1 loaded; the action button stops the
     * load only in state 0 and reloads otherwise.
     */
    private int pageState = -1;
    /**
     * Set by the keyboard watcher; while true, updateUrlBar leaves the text being typed alone.
     */
    private boolean keyboardShown;
    /**
     * Set by the matching startFileChooser overload and cleared once onActivityResult delivers a
     * result.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Non-null exactly while a page's fullscreen view is shown; enterFullscreen, exitFullscreen
     * and onBackPressed use it as that flag.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DimenUtils.setupWindow(this);
        setContentView(R.layout.browser);
        settings = AppSettings.getInstance(this);
        // Saved before any page colour is applied, so setStatusBarColor(-1) can restore the
        // window's own colour.
        defaultStatusBarColor = getWindow().getStatusBarColor();
        urlBar = findViewById(R.id.url_bar);
        progressBar = findViewById(R.id.progress);
        videoButton = findViewById(R.id.video_button);
        actionButton = findViewById(R.id.action_button);
        windowsButton = findViewById(R.id.windows_button);
        webHolder = findViewById(R.id.web_holder);
        fullscreenHolder = findViewById(R.id.fullscreen);
        startPage = findViewById(R.id.start_page);
        windowsPanel = findViewById(R.id.windows_panel);
        downloadsPanel = findViewById(R.id.downloads_panel);
        menuPanel = findViewById(R.id.menu_panel);
        windowList = findViewById(R.id.window_list);
        // Every editor action, Enter included, loads the bar's text and consumes the event.
        urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                loadFromAddressBar(v.getText().toString());
                return true;
            }
        });
        setupStartPage();
        // These run before addWindow below, so the start page adapter and downloadAdapter exist
        // when showWindow and showDownloads use them.
        setupDownloads();

        receiver = new BrowserBroadcastReceiver();
        // One receiver hears network changes, screen off and system download events; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(receiver, filter);
        keyboardWatcher = new SoftKeyboardWatcher().attachTo(this, DimenUtils.dp(this, 100))
                .setListener(new SoftKeyboardWatcher.KeyboardListener() {
                    @Override
                    public void onKeyboardVisibilityChanged(boolean visible) {
                        keyboardShown = visible;
                        // When the keyboard hides, the bar is reset to the current page URL,
                        // replacing any text that was typed but not submitted.
                        if (!visible) {
                            updateUrlBar();
                        }
                    }
                });
        DownloadManager.getInstance(this).startService(new WeakReference<>(this));

        Intent intent = getIntent();
        // The first window opens the URL of a VIEW intent; any other launch gives it a null URL.
        addWindow(Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : null);
        // An extra named ui with the value download opens the downloads panel on top of the new
        // window.
        if ("download".equals(intent.getStringExtra("ui"))) {
            showDownloads();
        }
        AnalyticsLogger.logUserInfo(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that launched
        // the activity.
        setIntent(intent);
        // Unlike onCreate, a VIEW intent without data opens no window here.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            addWindow(intent.getDataString());
        }
        if ("download".equals(intent.getStringExtra("ui"))) {
            showDownloads();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume so an orientation changed in the settings screen takes effect on
        // return.
        setRequestedOrientation(orientations[settings.getBrowserOrientation()]);
        // Settings changed elsewhere are pushed to every window before the current one resumes.
        refreshTabs();
        currentWindow.onResume();
        // While a PIN is set and not entered since the last lock, the PIN screen is started on top
        // of the browser.
        if (BrowserApp.getLockState()) {
            startActivity(new Intent(this, PasswordSettings.class).putExtra("order", 0));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentWindow.onPause();
    }

    @Override
    protected void onDestroy() {
        // Data is cleared only when the activity is really finishing, not when the system destroys
        // it for a configuration change.
        if (isFinishing()) {
            if (settings.isClearCacheOnExit()) {
                UrlUtils.clearCache(this);
            }
            if (settings.isClearCookiesOnExit()) {
                UrlUtils.clearCookies(this);
            }
            if (settings.isClearHistoryOnExit()) {
                UrlUtils.clearHistory(this);
            }
            if (settings.isClearFormDataOnExit()) {
                UrlUtils.clearFormData();
            }
            if (settings.isClearWebStorageOnExit()) {
                UrlUtils.clearWebStorage(this);
            }
        }
        // The receiver, keyboard watcher, download manager and windows are released on every
        // destroy, finishing or not.
        unregisterReceiver(receiver);
        keyboardWatcher.detach();
        DownloadManager.getInstance(this).release();
        for (WebTabManager window : windows) {
            window.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then closes an open panel, then goes back in the page
        // history, and only then leaves the activity.
        if (customView != null) {
            exitFullscreen();
        } else if (windowsPanel.isShown() || downloadsPanel.isShown() || menuPanel.isShown()) {
            hidePanels();
        } else if (currentWindow.canGoBack()) {
            currentWindow.goBack();
            updateStartPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE) {
            // A cancelled pick or missing data gives null, and the WebView is still answered with
            // it so its pending request ends.
            Uri result = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            }
            // Both callbacks are cleared so a later result cannot be delivered to a request that
            // was already answered.
            uploadMessage = null;
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Toaster.onPermissionsResult(this, requestCode, grantResults);
    }

    public void onBarClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // Back acts only when there is history; forward is passed on without a check.
                if (currentWindow.canGoBack()) {
                    currentWindow.goBack();
                    updateStartPage();
                }
                break;
            case R.id.forward_button:
                currentWindow.goForward();
                updateStartPage();
                break;
            case R.id.home_button:
                hidePanels();
                // Home shows the start page over the current window instead of loading an address,
                // and the status bar takes that window's page colour.
                currentWindow.setShowingNavi(true);
                updateStartPage();
                setStatusBarColor(currentWindow.getPageColor());
                break;
            case R.id.windows_button:
                showTabSwitcher(windows.indexOf(currentWindow));
                break;
            case R.id.menu_button:
                // The menu button toggles the menu panel without closing the other panels.
                menuPanel.setVisibility(menuPanel.isShown() ? View.GONE : View.VISIBLE);
                break;
            case R.id.settings_button:
                hidePanels();
                startActivity(new Intent(this, GeneralSettings.class));
                break;
            case R.id.downloads_button:
                showDownloads();
                break;
            case R.id.clear_all:
                downloadAdapter.clearAll();
                break;
            case R.id.video_button:
                showVideoChoices();
                break;
            case R.id.action_button:
                // Only state 0 stops the load; states -1 and 1 both reload.
                if (pageState == 0) {
                    currentWindow.stopLoading();
                } else {
                    currentWindow.reload();
                }
                break;
            default:
                break;
        }
    }

    private void setupStartPage() {
        // Positions line up across names, siteNameResIds and arabicSiteUrls, and the items are the
        // indices 0 to n-1, so a click at position 2 shows names[2] and loads arabicSiteUrls[2].
        final String[] names = SiteCatalog.getSiteNames();
        ListRecyclerAdapter<Integer> adapter = new ListRecyclerAdapter<Integer>(this, R.layout.site_item) {
            @Override
            public void bindItem(CommonViewHolder holder, Integer index) {
                holder.setText(R.id.site_name, names[index])
                        .setText(R.id.site_category, getString(SiteCatalog.siteNameResIds[index]));
            }
        };
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            items.add(i);
        }
        adapter.setItems(items);
        adapter.setOnItemClickListener(new ListRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsLogger.logClickFavorite(BrowserActivity.this, SiteCatalog.arabicSiteUrls[position]);
                // A tap loads the site in the current window; a long press opens it in a new
                // window.
                loadFromAddressBar(SiteCatalog.arabicSiteUrls[position]);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                addWindow(SiteCatalog.arabicSiteUrls[position]);
            }
        });
        startPage.setLayoutManager(new GridLayoutManager(this, 3));
        startPage.setAdapter(adapter);
    }

    private void setupDownloads() {
        downloadAdapter = new DownloadAdapter(this);
        // Taps on a download do nothing; a long press asks before removing the entry.
        downloadAdapter.setOnItemClickListener(new DownloadAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                new ConfirmDialog(BrowserActivity.this, downloadAdapter.getItem(position).getName(),
                        getString(R.string.delete_download), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at the long press is the one removed when the
                        // dialog is confirmed.
                        downloadAdapter.removeItem(position);
                    }
                }, null).show();
            }
        });
        RecyclerView list = findViewById(R.id.download_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(downloadAdapter);
    }

    /**
     * A web address loads; other text is searched with the engine of the settings.
     */
    private void loadFromAddressBar(String text) {
        String input = text.trim();
        // Blank or all-space input is ignored.
        if (input.isEmpty()) {
            return;
        }
        String url = UrlUtils.normalizeUrl(input);
        // When the normalized text is not a URL, the trimmed original input, not the normalized
        // form, becomes the search query.
        if (!UrlUtils.isUrl(url)) {
            AnalyticsLogger.logSearch(this, input);
            int engine = settings.getSearchEngine();
            // Engine 1 uses googleSearchUrl, 2 the prefix above, any other value the custom link
            // from settings; for example "red apple" with engine 2 becomes the prefix followed by
            // red%20apple.
            url = (engine == 1 ? AppConstants.googleSearchUrl : engine == 2 ? bingSearchUrl : settings.getSearchLink())
                    + Uri.encode(input);
        }
        hidePanels();
        currentWindow.loadUrl(url);
        updateStartPage();
    }

    private WebTabManager addWindow(String url) {
        // The title id is assigned before the window is listed, and showWindow makes the new
        // window current at once.
        WebTabManager window = new WebTabManager(this, url);
        window.setTitleId(nextTitleId++);
        windows.add(window);
        showWindow(window);
        return window;
    }

    private void showWindow(WebTabManager window) {
        // The window being left is paused; reshowing the current window does not pause it.
        if (currentWindow != null && currentWindow != window) {
            currentWindow.onPause();
        }
        currentWindow = window;
        // webHolder holds only the current container, and the container is first detached from any
        // other parent, because addView throws for a view that already has one.
        webHolder.removeAllViews();
        if (window.getContainer().getParent() != null) {
            ((ViewGroup) window.getContainer().getParent()).removeView(window.getContainer());
        }
        webHolder.addView(window.getContainer());
        window.onResume();
        // The windows button shows the number of open windows.
        windowsButton.setText(String.valueOf(windows.size()));
        updateStartPage();
        updateUrlBar();
        // Progress, status bar colour and video button are taken from the shown window so nothing
        // from the previous window lingers.
        onLoadProgressChanged(window.getProgress());
        setStatusBarColor(window.getPageColor());
        videoButton.setVisibility(window.hasUrl() ? View.VISIBLE : View.GONE);
        // An open windows list is rebuilt so it reflects the switch.
        if (windowsPanel.isShown()) {
            showTabSwitcher(windows.indexOf(window));
        }
    }

    private void updateStartPage() {
        startPage.setVisibility(currentWindow.isShowingNavi() ? View.VISIBLE : View.GONE);
    }

    private void hidePanels() {
        windowsPanel.setVisibility(View.GONE);
        downloadsPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
    }

    private void showDownloads() {
        hidePanels();
        downloadsPanel.setVisibility(View.VISIBLE);
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * The videos of a page's {"videos":[{"url","quality","type"}]}; none when it is not that or null.
     */
    private static JSONArray videosOf(String json) {
        // String.valueOf turns null into the text null, which fails to parse; that and any text
        // without a videos array end up as an empty array.
        try {
            return new JSONObject(String.valueOf(json)).getJSONArray("videos");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The videos that the current window's page reported.
     */
    private void showVideoChoices() {
        JSONArray videos = videosOf(currentWindow.getUrl());
        final List<JSONObject> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            // Entries without a url are skipped, so choices and labels keep the same indices.
            if (video != null && video.has("url")) {
                choices.add(video);
                // The label is the quality, else the type, else a file name guessed from the url;
                // for example an entry holding only a url gives the guessed file name.
                labels.add(video.optString("quality", video.optString("type", URLUtil.guessFileName(video.optString("url"), null, null))));
            }
        }
        new RadioDialogBuilder(this).create().setTitle(getString(R.string.download_video)).setCancelable(true)
                .setItems(labels.toArray(new String[0]), -1, new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        String url = choices.get(checkedId).optString("url");
                        // The type defaults to video/mp4 and is also given to guessFileName, which
                        // uses it for the extension when the URL's name has none.
                        String type = choices.get(checkedId).optString("type", "video/mp4");
                        UrlUtils.startDownload(BrowserActivity.this, url, null, type,
                                URLUtil.guessFileName(url, null, type), false, "", true);
                    }
                }).show();
    }

    private WebView.HitTestResult hitTest() {
        // The hit test reads the current tab of the current window, where the long press happened.
        return currentWindow.getCurrentTab().getHitTestResult();
    }

    private SharedPreferences bookmarks() {
        return getSharedPreferences("bookmarks", MODE_PRIVATE);
    }

    // Members called by WebTabManager, DownloadManager and BrowserBroadcastReceiver

    public Activity getActivity() {
        return this;
    }

    /**
     * A long press on an image offers to download it; true consumes the long press.
     */
    public boolean isImageLongPressed() {
        WebView.HitTestResult result = hitTest();
        // Only an image or an image inside a link qualifies; anything else returns false and
        // leaves the press unconsumed.
        if (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        // For these hit types getExtra holds the image's URL.
        final String url = result.getExtra();
        new ConfirmDialog(this, url, getString(R.string.download_image), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlUtils.startDownload(BrowserActivity.this, url, null, null, URLUtil.guessFileName(url, null, null),
                        false, "", false);
            }
        }, null).show();
        return true;
    }

    public void setLastPoint(int x, int y) {
        lastX = x;
        lastY = y;
    }

    /**
     * A long press on a link offers to open it in a new window.
     */
    public void requestLinkHref() {
        WebView.HitTestResult result = hitTest();
        // Only a plain link qualifies here; an image inside a link is not offered.
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            final String url = result.getExtra();
            new ConfirmDialog(this, url, getString(R.string.open_in_new_window), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addWindow(url);
                }
            }, null).show();
        }
    }

    public void onLoadProgressChanged(int progress) {
        progressBar.setProgress(progress);
        // The bar disappears at 100; INVISIBLE keeps its space so the layout does not shift.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The current page's URL, unless the keyboard is up for typing in the bar.
     */
    public void updateUrlBar() {
        if (!keyboardShown) {
            urlBar.setText(currentWindow.getCurrentUrl());
        }
    }

    /**
     * -1 none, 0 loading, 1 loaded: the action button stops a load or reloads the page.
     */
    public void logPageEvent(int state) {
        pageState = state;
        // State -1 hides the button; otherwise it reads stop while loading and reload once loaded.
        actionButton.setVisibility(state == -1 ? View.GONE : View.VISIBLE);
        actionButton.setText(state == 0 ? R.string.stop : R.string.reload);
    }

    public void showCurrentTab() {
        currentWindow.showCurrentTab();
        // The start page visibility follows the window's own flag after it shows its tab.
        updateStartPage();
    }

    /**
     * The windows list, each window's title, the current one marked.
     */
    public void showTabSwitcher(int selected) {
        // The list is rebuilt from scratch, each title view detached from its previous parent
        // before being added.
        windowList.removeAllViews();
        for (WebTabManager window : windows) {
            TextView title = window.getTitleView();
            if (title.getParent() != null) {
                ((ViewGroup) title.getParent()).removeView(title);
            }
            windowList.addView(title);
        }
        // Other panels close so only the windows list is shown.
        hidePanels();
        windowsPanel.setVisibility(View.VISIBLE);
    }

    public void hideDownloadButton() {
        videoButton.setVisibility(View.GONE);
    }

    public void setStatusBarColor(int color) {
        // -1 means the page has no colour, the same convention as TabTag, and restores the colour
        // saved in onCreate.
        getWindow().setStatusBarColor(color == -1 ? defaultStatusBarColor : color);
    }

    /**
     * Closing the last window leaves a new one.
     */
    public void closeTabById(int id) {
        // The first matching window is handled and the method returns right after, so the loop
        // never continues over the list it just changed.
        for (WebTabManager window : windows) {
            if (window.getTitleId() == id) {
                windows.remove(window);
                windowList.removeView(window.getTitleView());
                window.destroy();
                // Closing the last window leaves one new empty window, so currentWindow is never
                // left without a window.
                if (windows.isEmpty()) {
                    addWindow(null);
                } else if (window == currentWindow) {
                    // currentWindow is cleared first so showWindow does not pause the destroyed
                    // window; the newest remaining window becomes current.
                    currentWindow = null;
                    showWindow(windows.get(windows.size() - 1));
                } else {
                    // Closing a background window only changes the count.
                    windowsButton.setText(String.valueOf(windows.size()));
                }
                return;
            }
        }
    }

    public void selectTabById(int id) {
        // An unknown id does nothing; a match is shown and the windows list closes.
        for (WebTabManager window : windows) {
            if (window.getTitleId() == id) {
                showWindow(window);
                hidePanels();
                return;
            }
        }
    }

    /**
     * Console messages are kept while Debug is on.
     */
    public void logMessage(String message) {
        // CrashReporter.log is called only while the debug setting is on.
        if (settings.isDebug()) {
            CrashReporter.log("console", message);
        }
    }

    /**
     * Loads the video finders into every page, and the scripts of the page's site.
     */
    public void injectSiteScripts(WebView view) {
        // The four finder scripts go into every page; then the host is checked for one site name
        // after another and only the first match adds its scripts.
        String host = UrlUtils.getHost(view.getUrl());
        view.loadUrl(JsSnippets.videoSourceScript);
        view.loadUrl(JsSnippets.htmlVideoSourceScript);
        view.loadUrl(JsSnippets.metaContentUrlScript);
        view.loadUrl(JsSnippets.dataStoreVideoScript);
        if (host.contains("xnxx")) {
            view.loadUrl(JsSnippets.refinePageScript);
            view.loadUrl(JsSnippets.injectCss(JsSnippets.refinePageCss));
            view.loadUrl(JsSnippets.downloadHtml5PlayerScript);
        } else if (host.contains("xvideos")) {
            view.loadUrl(JsSnippets.downloadVideosScript);
            view.loadUrl(JsSnippets.hideThumbnailsScript);
        } else if (host.contains("pornhub")) {
            view.loadUrl(JsSnippets.downloadFlashvarsScript);
        } else if (host.contains("xhamster")) {
            view.loadUrl(JsSnippets.downloadXPlayerScript);
        } else if (host.contains("redtube")) {
            view.loadUrl(JsSnippets.redtubeVideoScript);
        }
    }

    /**
     * The history: the last title of each page visited, not kept in incognito.
     */
    public void recordVisit(String title, String url) {
        // Nothing is stored in incognito mode or for a null URL; entries are keyed by URL, so a
        // revisit overwrites the title, and a null title is stored as an empty string.
        if (!settings.isIncognito() && url != null) {
            getSharedPreferences("history", MODE_PRIVATE).edit().putString(url, title == null ? "" : title).apply();
        }
    }

    /**
     * A new window whose WebView answers the page's request for one.
     */
    public void handleNewWindow(boolean userGesture, Message resultMsg) {
        // The new window becomes current, and its current tab is handed to the transport before
        // sendToTarget completes the page's request.
        WebTabManager window = addWindow("nw");
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window.getCurrentTab());
        resultMsg.sendToTarget();
    }

    public void startFileChooser(ValueCallback<Uri> callback) {
        // The callback is kept until onActivityResult answers it.
        uploadMessage = callback;
        pickFile();
    }

    public void startFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        pickFile();
    }

    private void pickFile() {
        // Any openable content type is accepted, shown through a chooser without a title.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
    }

    public Bitmap getDefaultVideoPoster() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.fq);
    }

    public View getPlaceholderView() {
        // A new spinner is created on each call.
        return new ProgressBar(this);
    }

    public void enterFullscreen(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        // A second fullscreen request while one is shown is refused by hiding the new view at
        // once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreenHolder.addView(view);
        fullscreenHolder.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // -1 keeps the current orientation.
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
    }

    public void exitFullscreen() {
        if (customView == null) {
            return;
        }
        fullscreenHolder.removeView(customView);
        fullscreenHolder.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The orientation returns to the setting, not to whatever was requested before fullscreen.
        setRequestedOrientation(orientations[settings.getBrowserOrientation()]);
        // customView is cleared before the callback so exitFullscreen called again returns early.
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    /**
     * The page's {"videos":[{"url","quality","type"}]}: the download button offers them.
     */
    public void onDownloadDetected(final String json) {
        // The work moves to the UI thread because it touches views; an empty video list leaves the
        // button as it is and never hides it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videosOf(json).length() > 0) {
                    videoButton.setVisibility(View.VISIBLE);
                    AnalyticsLogger.logGetVideo(BrowserActivity.this, currentWindow.getCurrentUrl());
                }
            }
        });
    }

    public void downloadFileOnUiThread(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UrlUtils.startDownload(BrowserActivity.this, url, null, null, URLUtil.guessFileName(url, null, null),
                        true, "", false);
            }
        });
    }

    public String getBookmarksJson() {
        // An empty array string is the default when no bookmarks were ever saved.
        return bookmarks().getString("list", "[]");
    }

    /**
     * The start page's sites: name, URL and category.
     */
    public String getBookmarkTreeJson() {
        JSONArray sites = new JSONArray();
        String[] names = SiteCatalog.getSiteNames();
        try {
            for (int i = 0; i < names.length; i++) {
                // The same index alignment as the start page: each site's name, URL and category
                // share position i.
                sites.put(new JSONObject().put("name", names[i]).put("url", SiteCatalog.arabicSiteUrls[i])
                        .put("category", getString(SiteCatalog.siteNameResIds[i])));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sites.toString();
    }

    /**
     * Synchronized on the activity so concurrent read-modify-write cycles on the stored list do
     * not interleave; a URL already in the list is ignored and nothing is logged.
     */
    public synchronized void addBookmark(String url, String title) {
        try {
            JSONArray list = new JSONArray(getBookmarksJson());
            for (int i = 0; i < list.length(); i++) {
                if (url.equals(list.getJSONObject(i).optString("url"))) {
                    return;
                }
            }
            // New bookmarks are appended at the end, with the title as given.
            list.put(new JSONObject().put("url", url).put("title", title));
            bookmarks().edit().putString("list", list.toString()).apply();
            AnalyticsLogger.logAddBookmark(this, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteBookmarkFolder(String url) {
        try {
            // Every entry whose url matches is dropped, and the list is written back even when
            // nothing matched.
            JSONArray list = new JSONArray(getBookmarksJson());
            JSONArray kept = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!url.equals(list.getJSONObject(i).optString("url"))) {
                    kept.put(list.getJSONObject(i));
                }
            }
            bookmarks().edit().putString("list", kept.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadUrlOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text goes through the same URL-or-search path as typing in the bar.
                loadFromAddressBar(text);
            }
        });
    }

    public void refreshDownloads() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because RecyclerView adapters must be notified there.
                downloadAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The network changed: each window applies its settings again.
     */
    public void refreshTabs() {
        for (WebTabManager window : windows) {
            // Only each window's current tab gets the settings applied here.
            window.applySettings(window.getCurrentTab(), this);
        }
    }

    /**
     * The screen turned off: the app locks, and asks for the PIN when it is back, if one is set.
     */
    public void updateAppMode() {
        // Only the flag changes here; the PIN screen is started by onResume once getLockState
        // reports locked.
        BrowserApp.lock();
    }
}
