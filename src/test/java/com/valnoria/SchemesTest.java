/*
 * Feeds addresses to the tab's shouldOverrideUrlLoading and checks which ones the browser hands to
 * another app, and with what Intent. Web, about, javascript and file addresses stay in the tab,
 * returning false with nothing started. mailto, tel, magnet, intent and market links return true
 * and start an activity, and a scheme with no handler shows a toast.
 */
package com.valnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SchemesTest extends AppTest {

    private BrowserActivity activity;

    /**
     * True means the tab does not load the address itself.
     */
    private boolean open(String url) throws Exception {
        WebView tab = tab(activity);
        WebViewClient client = shadowOf(tab).getWebViewClient();
        return client.shouldOverrideUrlLoading(tab, url);
    }

    /**
     * Each call takes the next recorded started activity, so consecutive calls see intents in
     * order, and null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void otherSchemesGoToOtherApps() throws Exception {
        activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://page.example/"))).setup().get();

        // A mailto link becomes a send Intent, with the recipient, cc, subject and body each in
        // its own extra.
        assertTrue(open("mailto:someone@example.com?subject=Hi&body=Text&cc=boss@example.com"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"someone@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(open("tel:+123456"));
        assertEquals(Uri.parse("tel:+123456"), started().getData());
        assertTrue(open("magnet:?xt=urn:btih:abc"));
        assertEquals(Uri.parse("magnet:?xt=urn:btih:abc"), started().getData());
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent parsed = started();
        assertEquals("com.example.scanner", parsed.getPackage());
        assertEquals(Uri.parse("zxing://scan/"), parsed.getData());
        assertTrue(open("market://details?id=com.example"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());

        // Quick back is turned off before the in-tab addresses are checked.
        AppSettings.getInstance(app).setQuickBack(false);
        for (String url : new String[]{"http://a.example/", "https://b.example/", "about:blank", "javascript:void(0)",
                "file:///sdcard/a.html"}) {
            assertFalse(url, open(url));
            assertNull(url, started());
        }

        // checkActivities(true) makes starting an activity with no matching handler fail, so an
        // unknown scheme shows the no-app toast while still returning true.
        shadowOf(app).checkActivities(true);
        assertTrue(open("unknown://thing"));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }
}
