/*
 * A WebView that sends a DNT: 1 header through loadUrl(String) while doNotTrack is set, and loads
 * plainly otherwise; doNotTrack starts false.
 */
package com.valnoria.ui.view;

import android.content.Context;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

public class FastView extends WebView {

    private static final Map<String, String> DNT_HEADER = Collections.singletonMap("DNT", "1");
    private boolean doNotTrack;

    public FastView(Context context) {
        super(context);
    }

    public void setDoNotTrack(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }

    @Override
    public void loadUrl(String url) {
        if (doNotTrack) {
            // Only this one-argument overload adds the header; calls to loadUrl with a header map
            // go straight to WebView.
            super.loadUrl(url, DNT_HEADER);
        } else {
            super.loadUrl(url);
        }
    }
}
