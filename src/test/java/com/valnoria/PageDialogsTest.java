/*
 * Calls the browser tab's WebView callbacks directly and answers the dialogs they raise, checking
 * what each callback reports back. open() starts BrowserActivity on a URL and keeps its tab, while
 * dialog(), press() and input() act on the most recent AlertDialog. Every result or handler call
 * is appended to answers, so one list assertion checks both the values and their order. press()
 * idles the main looper, so work posted by a button runs before the next step.
 */
package com.valnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.valnoria.ui.activity.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PageDialogsTest extends AppTest {

    /**
     * Shared record of every result delivered to receivers and handlers, in the order the tests
     * assert.
     */
    private final List<String> answers = new ArrayList<>();
    private BrowserActivity activity;
    private WebView tab;

    private void open(String url) throws Exception {
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        tab = tab(activity);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The field index counts children of the dialog's custom view, each cast to EditText, so 0 is
     * the first field.
     */
    private void input(int field, String text) {
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(field)).setText(text);
    }

    /**
     * Records a prompt's text, or true or false from getResult for other results.
     */
    private JsResult.ResultReceiver receiver() {
        return new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult()
                        : String.valueOf(result.getResult()));
            }
        };
    }

    @Test
    public void javaScriptDialogs() throws Exception {
        open("http://page.example/");
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
        // onJsAlert returns true, so the app shows its own dialog. That dialog cannot be
        // cancelled, so only a button settles the page's result.
        assertTrue(chrome.onJsAlert(tab, tab.getUrl(), "Hello", new JsResult(receiver())));
        assertEquals("Hello", shadowOf(dialog()).getMessage().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        press(AlertDialog.BUTTON_POSITIVE);
        // Negative on a confirm cancels the result, and this adds nothing to answers, which is why
        // the final list holds three entries.
        JsResult confirm = new JsResult(receiver());
        chrome.onJsConfirm(tab, tab.getUrl(), "Sure?", confirm);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome.onJsPrompt(tab, tab.getUrl(), "Name?", "anon", new JsPromptResult(receiver()));
        // The prompt's field is replaced with Ada before confirming, so the default text anon is
        // not what gets returned.
        input(0, "Ada");
        press(AlertDialog.BUTTON_POSITIVE);
        // The before-unload dialog has its own title, and positive lets the page be left.
        chrome.onJsBeforeUnload(tab, tab.getUrl(), "Unsaved", new JsResult(receiver()));
        assertEquals("Leave this page?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[true, Ada, true]", answers.toString());
        // After the last button no dialog is left showing.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void signInCertificatesAndResubmission() throws Exception {
        open("https://m.youtube.com/");
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // The sign-in dialog trims its first field before calling proceed, so " ada " arrives as
        // ada.
        client.onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }
        }, "m.youtube.com", "realm");
        input(0, " ada ");
        input(1, "secret");
        press(AlertDialog.BUTTON_POSITIVE);

        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("CN=m.youtube.com", "CN=CA", "2020-01-01", "2030-01-01");
        // An ID mismatch whose certificate names the page host is accepted without a dialog: the
        // latest dialog stays the same and proceed is recorded.
        AlertDialog before = dialog();
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_IDMISMATCH, certificate, tab.getUrl()));
        assertEquals(before, dialog());
        // A mismatch naming some other host asks the user, and negative cancels.
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_IDMISMATCH,
                new SslCertificate("CN=proxy.example", "CN=CA", "2020-01-01", "2030-01-01"), tab.getUrl()));
        press(AlertDialog.BUTTON_NEGATIVE);
        // An untrusted certificate asks each time until one answer approves it: the first refusal
        // cancels and the next approval proceeds.
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_UNTRUSTED, certificate, tab.getUrl()));
        press(AlertDialog.BUTTON_NEGATIVE);
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_UNTRUSTED, certificate, tab.getUrl()));
        press(AlertDialog.BUTTON_POSITIVE);
        // Once the page is approved, an expired-certificate error for it proceeds without a new
        // dialog.
        AlertDialog approved = dialog();
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_EXPIRED, certificate, tab.getUrl()));
        assertEquals(approved, dialog());
        // An error for a different URL asks again and is refused.
        client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cdn.example/a.js"));
        press(AlertDialog.BUTTON_NEGATIVE);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answers.add("message " + message.what);
            }
        };
        // Positive on the resubmission dialog sends the second message (what 1), the resend one,
        // and not the first.
        client.onFormResubmission(tab, Message.obtain(handler, 0), Message.obtain(handler, 1));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[ada:secret, proceed, cancel, cancel, proceed, proceed, cancel, message 1]", answers.toString());
    }

    @Test
    public void mismatchOnAnotherSiteAsks() throws Exception {
        open("https://shop.example/");
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }
        };
        // On a host that the certificate does not name, the mismatch opens a new dialog and
        // nothing proceeds until the user answers.
        AlertDialog before = dialog();
        shadowOf(tab).getWebViewClient().onReceivedSslError(tab, ssl, new SslError(SslError.SSL_IDMISMATCH,
                new SslCertificate("other", "CA", "2020-01-01", "2030-01-01"), tab.getUrl()));
        assertTrue(answers.isEmpty());
        assertFalse(before == dialog());
    }

    @Test
    public void locationCameraAndMicrophone() throws Exception {
        open("http://maps.example/");
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
        // The location prompt names the host without its scheme, and positive grants access for
        // the given origin.
        chrome.onGeolocationPermissionsShowPrompt("http://maps.example/", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        });
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("maps.example wants to use your location"));
        press(AlertDialog.BUTTON_POSITIVE);

        // The request asks for camera and microphone together, and grant records how many
        // resources were granted.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("http://maps.example/");
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add("granted " + resources.length);
            }

            public void deny() {
            }
        };
        // Without the runtime permissions the app asks the system for them, microphone second, and
        // grants nothing yet. A denied result then shows a toast.
        chrome.onPermissionRequest(request);
        idle();
        assertEquals("[http://maps.example/ true]", answers.toString());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        // Once both permissions are held, the same request is granted for both resources at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(request);
        idle();
        assertEquals("granted 2", answers.get(1));
    }
}
