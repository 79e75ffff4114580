/*
 * Turns a WebView download request into an app download: a file name is guessed from the URL, the
 * Content-Disposition header and the MIME type, and then the request goes to
 * UrlUtils.startDownload with the hosting activity.
 */
package com.valnoria.download;

import android.app.Activity;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.valnoria.util.UrlUtils;

public class BrowserDownloadListener implements DownloadListener {

    private final Activity activity;

    public BrowserDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        final String filename = URLUtil.guessFileName(url, contentDisposition,
                mimetype);
        UrlUtils.startDownload(activity, url, contentDisposition, mimetype,
                filename, true, "", false);
    }
}
