/*
 * Builds and starts intents for mail, for sharing text and for opening URLs in other apps.
 */
package com.valnoria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cc.sailortech.browser.R;

public final class IntentUtils {

    public static Intent createMailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    public static void openMagnet(Activity activity, String url) {
        openExternal(activity, url);
    }

    /**
     * An intent:// URL is parsed as the Intent it describes; any other URL is viewed by the app
     * that handles its scheme. A toast says when no app can.
     */
    public static void openExternal(Activity activity, String url) {
        try {
            Intent intent = url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toaster.show(activity, R.string.no_app);
        }
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title, so the user picks the target app each time.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
