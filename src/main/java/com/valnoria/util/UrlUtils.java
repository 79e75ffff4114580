/*
 * Static helpers that turn typed text into URLs, read hosts and domains, size blocked requests and
 * format sizes, clear browsing data, send feedback mail and start downloads. startDownload ties
 * several parts together: an optional confirmation, the download record, the download task with
 * its notification listener, a refresh of the browser's list, and an analytics event.
 */
package com.valnoria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.valnoria.constants.SiteCatalog;
import com.valnoria.download.DownloadManager;
import com.valnoria.download.NotificationDownloadHelper;
import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.dialog.confirm.ConfirmDialog;

import java.util.Locale;
import java.util.regex.Pattern;

public final class UrlUtils {

    // a host with a dot and no scheme, such as "example.com/a"
    private static final Pattern BARE_HOST = Pattern.compile("^[\\w-]+(\\.[\\w-]+)+(:\\d+)?([/?#]\\S*)?$");

    public static String normalizeUrl(String url) {
        String trimmed = url.trim();
        return BARE_HOST.matcher(trimmed).matches() ? "http://" + trimmed : trimmed;
    }

    public static boolean isUrl(String url) {
        // A null url gives false; otherwise a full web-URL match or a file:, about: or javascript:
        // prefix counts.
        return url != null && (Patterns.WEB_URL.matcher(url).matches() || url.startsWith("file:")
                || url.startsWith("about:") || url.startsWith("javascript:"));
    }

    public static String getHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // A null url, or one that parses with no host, such as "example.com" without a scheme,
        // gives "".
        return host == null ? "" : host;
    }

    public static String getDomain(String url) {
        String host = getHost(url);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * 0 no network, 1 Wi-Fi, 2 mobile.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, Ethernet included, reports 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static String buildUserAgent(Context context, String defaultUa) {
        return AppSettings.getInstance(context).getUserAgentString(defaultUa);
    }

    /**
     * Kilobytes that a blocked request would have cost, by its file type.
     */
    public static int estimateSize(String url) {
        String path = Uri.parse(url).getPath();
        // The path leaves out the query and fragment; the whole url is used only when parsing
        // finds no path. Lowercasing in Locale.US lets ".JPG" match.
        String extension = FileUtils.getFileExtension(path == null ? url : path).toLowerCase(Locale.US);
        switch (extension) {
            case ".mp4":
            case ".flv":
            case ".3gp":
                return 500;
            case ".gif":
            case ".jpg":
            case ".jpeg":
            case ".png":
            case ".webp":
                return 40;
            case ".js":
                return 30;
            case ".css":
                return 15;
            default:
                return 10;
        }
    }

    /**
     * Takes kilobytes: 512 gives "512 KB", 1536 gives "1.5 MB".
     */
    public static String formatSize(double kilobytes) {
        if (kilobytes < 1024) {
            // Below 1024 the fraction is dropped: 1023.9 gives "1023 KB", and 1048576 gives "1.0
            // GB".
            return String.format(Locale.US, "%d KB", (long) kilobytes);
        } else if (kilobytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", kilobytes / 1024);
        }
        return String.format(Locale.US, "%.1f GB", kilobytes / (1024 * 1024));
    }

    public static boolean isTrustedHost(String url) {
        String host = getHost(url);
        for (String[] sites : new String[][]{SiteCatalog.siteUrls, SiteCatalog.arabicSiteUrls, SiteCatalog.adultSiteUrls}) {
            for (String site : sites) {
                if (!host.isEmpty() && host.equalsIgnoreCase(getHost(site))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toSearchLink(String text) {
        String link = text.trim();
        return link.contains("://") ? link : "http://" + link;
    }

    public static void clearCache(Context context) {
        FileUtils.deleteRecursively(context.getCacheDir());
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Clears the visits that BrowserActivity.recordVisit keeps.
     */
    public static void clearHistory(Context context) {
        // apply writes the cleared file in the background.
        context.getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void clearFormData() {
        WebViewDatabase.getInstance(FileDownloadHelper.getAppContext()).clearFormData();
    }

    public static void clearWebStorage(Context context) {
        WebStorage.getInstance().deleteAllData();
    }

    public static void sendFeedback(Activity activity) {
        try {
            activity.startActivity(IntentUtils.createMailIntent(activity.getString(R.string.feedback_email),
                    activity.getString(R.string.app_name), "", null));
        } catch (ActivityNotFoundException e) {
            Toaster.show(activity, R.string.no_app);
        }
    }

    /**
     * Asks first when confirm is set; then records the entry and starts the download into the
     * chosen download folder, with a notification.
     */
    public static void startDownload(final Activity activity, final String url, final String contentDisposition,
                                     final String mimetype, final String filename, boolean confirm,
                                     final String mark, final boolean video) {
        if (confirm) {
            // The filename is the message. Yes calls this method again with confirm false, so the
            // steps below run once, and no does nothing.
            new ConfirmDialog(activity, filename, activity.getString(R.string.downloads), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload(activity, url, contentDisposition, mimetype, filename, false, mark, video);
                }
            }, null).show();
            return;
        }
        // The directory string is joined to filename with no separator added here.
        String path = FileUtils.getDownloadDirectory(activity, AppSettings.getInstance(activity).isDownloadInSd()) + filename;
        DownloadManager manager = DownloadManager.getInstance(activity);
        // Recorded before the task is created and started, so the entry exists when progress
        // arrives.
        manager.addInfo(url, path, filename, mark);
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(path).setCallbackProgressTimes(200)
                .setListener(new NotificationDownloadHelper(activity, new FileDownloadNotificationHelper<>()));
        manager.addTask(task);
        // Progress comes at most 200 times and no more often than every 200 ms; both limits are
        // set before start.
        task.setCallbackProgressMinInterval(200);
        task.start();
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).refreshDownloads();
        }
        // Video downloads are logged with their url only; other downloads are also logged with the
        // filename.
        if (video) {
            AnalyticsLogger.logDownloadVideo(activity, url);
        } else {
            AnalyticsLogger.logDownload(activity, filename, url, url);
        }
    }
}
