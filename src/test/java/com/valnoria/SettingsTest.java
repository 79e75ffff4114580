/*
 * Robolectric tests that drive the general settings screen through its rows and dialogs. Each test
 * checks that a choice lands in the AppSettings singleton and shows on the screen, and the first
 * and last tests also check that it takes effect in a BrowserActivity. The private helpers share
 * the screen field, so each test assigns screen before it calls click or text. The dialog and
 * choose helpers act on the most recently shown AlertDialog, so they must follow the click that
 * opened it.
 */
package com.valnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.setting.GeneralSettings;
import com.valnoria.ui.setting.PasswordSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTest {

    /**
     * Settings activity that the current test built; click and text look their views up in it, so
     * they fail with a NullPointerException until a test sets it.
     */
    private GeneralSettings screen;

    /**
     * Every click is followed by idle(), and the assertions after each click rely on that.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The argument goes to RadioGroup.check, which selects by view id, so passing a position
     * relies on the row dialogs giving their buttons ids equal to their positions.
     */
    private static void choose(int position) {
        ((RadioGroup) shadowOf(dialog()).getView()).check(position);
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * setup() takes the activity through create, start and resume, with the given URL in a VIEW
     * intent.
     */
    private static ActivityController<BrowserActivity> browser(String url) {
        return Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    @Test
    public void eachRowSavesItsValueAndTheBrowserAppliesIt() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // The browser is paused before any setting changes and resumed only at the end, so the
        // final assertions check what it applies on resume.
        ActivityController<BrowserActivity> browser = browser("http://applied.example/").pause();
        screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        assertEquals("Show images", text(R.id.gj));
        assertEquals("Google", text(R.id.gp));

        click(R.id.gh);
        choose(1);
        assertEquals(1, settings.getImages());
        assertEquals("Block images", text(R.id.gj));
        assertFalse(dialog().isShowing());

        click(R.id.gn);
        choose(2);
        assertEquals(2, settings.getSearchEngine());
        assertEquals("Bing", text(R.id.gp));
        click(R.id.gn);
        choose(0);
        // Position 0 stores nothing yet: the engine stays 2 until the dialog's text field is
        // filled and confirmed.
        assertEquals(2, settings.getSearchEngine());
        ((EditText) ((android.view.ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(" find.example/?q= ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, settings.getSearchEngine());
        assertEquals("http://find.example/?q=", settings.getSearchLink());
        assertEquals("Custom search", text(R.id.gp));

        click(R.id.gq);
        // The dialog offers a single storage choice, so position 0 leaves download-to-SD false and
        // the shown path ends in the Download folder.
        assertEquals(1, ((RadioGroup) shadowOf(dialog()).getView()).getChildCount());
        choose(0);
        assertFalse(settings.isDownloadInSd());
        assertTrue(text(R.id.gs).endsWith("/Download/"));

        click(R.id.gt);
        choose(3);
        assertEquals(3, settings.getBrowserOrientation());
        assertEquals("Landscape", text(R.id.gv));

        // Check rows take effect at once without a dialog; clicking the same row twice returns
        // quick back to true.
        click(R.id.gy);
        assertTrue(settings.isDoNotTrack());
        assertTrue(((CheckBox) screen.findViewById(R.id.gz)).isChecked());
        click(R.id.h0);
        assertFalse(settings.isLocation());
        click(R.id.h4);
        assertFalse(settings.isQuickBack());
        click(R.id.h4);
        assertTrue(settings.isQuickBack());
        // The latest dialog is the one titled Quick back, so the second click on that row leaves
        // one open.
        assertEquals("Quick back", shadowOf(dialog()).getTitle().toString());

        // On resume the browser is expected to apply image blocking, disabled geolocation, the DNT
        // header and landscape orientation to its tab and activity.
        browser.resume();
        WebView tab = tab(browser.get());
        assertTrue(tab.getSettings().getBlockNetworkImage());
        assertFalse(((RoboWebSettings) tab.getSettings()).getGeolocationEnabled());
        tab.loadUrl("http://applied.example/b");
        // The DNT header is checked on a load made after resume, with the value 1.
        assertEquals("1", shadowOf(tab).getLastAdditionalHttpHeaders().get("DNT"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.get().getRequestedOrientation());
    }

    @Test
    public void shareRateFeedbackAndPinRows() {
        screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        click(R.id.h6);
        // The share row starts a chooser, so the share intent is the EXTRA_INTENT of the started
        // activity, not the started intent itself.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("cc.sailortech.browser"));
        click(R.id.h7);
        // The rate row opens the market details page for the package that R belongs to.
        assertEquals(Uri.parse("market://details?id=cc.sailortech.browser"), shadowOf(screen).getNextStartedActivity().getData());
        click(R.id.h8);
        assertArrayEquals(new String[]{screen.getString(R.string.feedback_email)},
                shadowOf(screen).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(R.id.gw);
        Intent pin = shadowOf(screen).getNextStartedActivity();
        assertEquals(PasswordSettings.class.getName(), pin.getComponent().getClassName());
        // The extra is read with a default of 0, so a missing order extra fails the assertion.
        assertEquals(1, pin.getIntExtra("order", 0));
        // Both views ga and gc stay gone on a default install; the next test sets a beta channel
        // to change that.
        assertEquals(View.GONE, screen.findViewById(R.id.ga).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gc).getVisibility());
    }

    @Test
    public void betaChannelShowsDebugAndProxyFields() {
        // CHANNEL is written into the package metadata before the activity is built, because
        // visibility is asserted right after setup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "google-beta");
        screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ga).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gc).getVisibility());
        // Clicking ga turns debug on and makes gc visible.
        click(R.id.ga);
        assertTrue(AppSettings.getInstance(app).isDebug());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gc).getVisibility());
        ((EditText) screen.findViewById(R.id.gd)).setText("proxy.example:3128");
        ((EditText) screen.findViewById(R.id.gf)).setText("user");
        ((EditText) screen.findViewById(R.id.ge)).setText("secret");
        // Saving stores the three fields under codes 18, 19 and 20 and confirms with a toast.
        click(R.id.gg);
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("proxy.example:3128", settings.getCode(18));
        assertEquals("user", settings.getCode(19));
        assertEquals("secret", settings.getCode(20));
        assertEquals("Proxy saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDataNowAndOnExit() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // Seeds a cache file, a history entry and a cookie, so the test can tell which of them
        // each clearing path removes.
        File cached = new File(app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        app.getSharedPreferences("history", 0).edit().putString("http://seen.example/", "Seen").commit();
        CookieManager.getInstance().setCookie("http://seen.example/", "a=1");

        screen = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        click(R.id.h3);
        assertEquals("Cookies", shadowOf(dialog()).getItems()[1].toString());
        // Items 1 and 2 are ticked; after the confirm click, cookies and history on exit are the
        // only flags set.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isClearCookiesOnExit());
        assertTrue(settings.isClearHistoryOnExit());
        assertFalse(settings.isClearFormDataOnExit());
        assertFalse(settings.isClearCacheOnExit());
        assertFalse(settings.isClearWebStorageOnExit());

        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://seen.example/"))).setup();
        // finish() comes before the lifecycle runs down, so destroy sees a finishing activity.
        // Only cookies and history are cleared on exit, while the cache file and form data
        // survive.
        browser.get().finish();
        browser.pause().stop().destroy();
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(app.getSharedPreferences("history", 0).getAll().isEmpty());
        assertTrue(cached.exists());
        assertFalse(shadowOf(WebViewDatabase.getInstance(app)).wasClearFormDataCalled());

        // Clearing now, unlike clearing on exit, removes the cache file and form data and reports
        // it with a toast.
        click(R.id.h2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(cached.exists());
        assertTrue(shadowOf(WebViewDatabase.getInstance(app)).wasClearFormDataCalled());
        assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getCacheDir());
    }
}
