/*
 * Turns user actions in the browser into Firebase Analytics events, covering page and app
 * selection, downloads, visits, bookmarks, favorites, searches and video grabs. Bookmark and
 * video-grab events are also sent to the Facebook AppEventsLogger. Every method does nothing
 * unless the activity is a BaseActivity, because the FirebaseAnalytics instance is obtained from
 * it. URLs are reduced to their domain through UrlUtils.getDomain before logging, except in the
 * web select event, which also carries the full URL. Several entry points route through
 * logContentSelect, which picks the event shape from the content type.
 */
package com.valnoria.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnoria.ui.activity.BaseActivity;

import java.util.Calendar;

/**
 * 每一个事件都要有一个相关联的activity
 */
public class AnalyticsLogger {
    // content select要判断出平台
    public static void logContentSelect(Activity activity, String contentType, String itemId) {
        // Both strings must be non-empty; a type other than web or app (compared
        // case-insensitively) logs nothing.
        if (activity instanceof BaseActivity && contentType != null && itemId != null && !contentType.isEmpty() && !itemId.isEmpty()) {
            // web使用内容选择事件
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            // A web selection logs the standard select_content event with the full URL as item_id
            // and the domain in content_type; an app selection uses itemId itself as the event
            // name with an empty bundle.
            if (contentType.equalsIgnoreCase("web")) {
                String contentName = UrlUtils.getDomain(itemId);  // domain
                bundle.putString("item_id", itemId);  // url
                bundle.putString("content_type", contentName);  // website name
                mFirebaseAnalytics.logEvent("select_content", bundle);
            } else if (contentType.equalsIgnoreCase("app")) {
                // app直接用相关活动的名字
                mFirebaseAnalytics.logEvent(itemId, bundle);
            }
        }
    }

    // web_open s
    public static void logWebSelect(Activity activity, String page) {
        String host = UrlUtils.getDomain(page);
        // Only pages with a non-empty domain are passed on as web selections.
        if (!host.isEmpty()) {
            logContentSelect(activity, "web", page);
        }
    }

    // app open
    public static void logAppSelect(Activity activity, String appName) {
        logContentSelect(activity, "app", appName);
    }


    // file download
    public static void logDownload(Activity activity, String file, String url, String requestPage) {
        if (activity instanceof BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            // file_type keeps the leading dot from getFileExtension, e.g. "clip.mp4" is sent as
            // ".mp4" and a name without a dot as ""; the file name must be non-null.
            bundle.putString("file_type", FileUtils.getFileExtension(file));
            bundle.putString("from", UrlUtils.getDomain(requestPage));
            mFirebaseAnalytics.logEvent("abc_download", bundle);
        }
    }

    // web visit
    public static void logWebsiteVisit(Activity activity, String website) {
        if (activity instanceof BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("domain", UrlUtils.getDomain(website));
            mFirebaseAnalytics.logEvent("abc_website", bundle);
        }
    }

    public static void logAddBookmark(Activity activity, String page) {
        if (activity instanceof BaseActivity && !TextUtils.isEmpty(page)) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("domain", UrlUtils.getDomain(page));
            mFirebaseAnalytics.logEvent("abc_add_bookmark", bundle);
            // The same event name and bundle are also sent to the Facebook app events logger,
            // which is created per call from the activity.
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            logger.logEvent("abc_add_bookmark", bundle);
        }
    }


    public static void logAddFavorite(Activity activity, String page , boolean fromRecommend) {
        if (activity instanceof BaseActivity && !TextUtils.isEmpty(page)) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("domain", UrlUtils.getDomain(page));
            String s = "0";
            if (!fromRecommend) {
                s = "1"; // 0代表从推荐页面添加
            }
            bundle.putString("from_recommend", s);
            mFirebaseAnalytics.logEvent("abc_add_favorite", bundle);
        }
    }

    public static void logSearch(Activity activity, String query) {
        if (activity instanceof BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();

            Bundle bundle = new Bundle();
            bundle.putString("query", query);
            // The query string is logged unchanged rather than reduced to a domain.
            mFirebaseAnalytics.logEvent("abc_search", bundle);
        }
    }

    public static void logUserInfo(Activity activity) {
        if (activity instanceof BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();

            Bundle bundle = new Bundle();
            // The network type is logged as the string form of whatever getNetworkType returns.
            bundle.putString("network", String.valueOf(UrlUtils.getNetworkType(activity)));
            Calendar myCal=Calendar.getInstance();
            myCal.setTimeInMillis(System.currentTimeMillis());
            int hour = myCal.get(Calendar.HOUR_OF_DAY);
            int min = myCal.get(Calendar.MINUTE);
            // Hour and minute come from the device's local time zone and are not zero-padded, e.g.
            // 09:05 is logged as "9:5".
            bundle.putString("time", String.valueOf(hour)+":"+String.valueOf(min));

            mFirebaseAnalytics.logEvent("abc_user", bundle);
        }
    }

    public static void logClickFavorite(Activity activity, String page) {
        if (activity instanceof BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();

            Bundle bundle = new Bundle();
            bundle.putString("domain", UrlUtils.getDomain(page));
            mFirebaseAnalytics.logEvent("abc_click_favorite", bundle);
        }
    }

    public static void logGetVideo(Activity activity, String videoUrl) {
        if (activity instanceof  BaseActivity) {
            FirebaseAnalytics mFirebaseAnalytics = ((BaseActivity) activity).getFirebaseAnalytics();

            Bundle bundle = new Bundle();
            bundle.putString("from", UrlUtils.getDomain(videoUrl));
            mFirebaseAnalytics.logEvent("abc_get_video", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            logger.logEvent("abc_get_video", bundle);
        }
    }

    public static void logDownloadVideo(Activity activity, String videoUrl) {
        if (activity instanceof  BaseActivity) {
            // Goes through logAppSelect, so it is recorded as an event named abc_download_video
            // with an empty bundle.
            logAppSelect(activity, "abc_download_video");
        }
    }
}
