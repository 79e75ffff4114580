/*
 * Takes the PIN screen through its three modes by tapping its keypad views. An order extra of 1
 * sets or changes a PIN, 2 removes it, and 0 unlocks the browser. enter() maps each digit to a key
 * view, title() reads the prompt, and dot() reports which drawable a progress dot shows. The
 * stored PIN is read back from AppSettings to see when a change was committed.
 */
package com.valnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.settings.AppSettings;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.setting.PasswordSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {

    /**
     * Key views indexed by digit, so that digit - '0' in enter() picks the key for that digit.
     */
    private static final int[] KEYS = {R.id.eb, R.id.e2, R.id.e3, R.id.e4, R.id.e5, R.id.e6, R.id.e7, R.id.e8, R.id.e9, R.id.e_};
    private PasswordSettings screen;

    private void open(int order) {
        screen = Robolectric.buildActivity(PasswordSettings.class,
                new Intent(app, PasswordSettings.class).putExtra("order", order)).setup().get();
    }

    private void enter(String pin) {
        for (char digit : pin.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.dv)).getText().toString();
    }

    private int dot(int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void setAPinEnteredTwice() {
        open(1);
        // The hint key is hidden when no PIN is stored yet.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ea).getVisibility());
        enter("123");
        assertEquals(R.drawable.ag, dot(R.id.e0));
        // The fourth digit completes the first entry and switches the title to Confirm PIN.
        enter("4");
        assertEquals("Confirm PIN", title());
        assertEquals(R.drawable.af, dot(R.id.dy));
        // A confirmation that does not match stores nothing and keeps the screen open.
        enter("1235");
        assertEquals(R.drawable.af, dot(R.id.e1));
        assertEquals("", AppSettings.getInstance(app).getBarq());
        assertFalse(screen.isFinishing());
        // A matching confirmation saves the PIN and finishes the screen.
        enter("1234");
        assertEquals("1234", AppSettings.getInstance(app).getBarq());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changeTheOldPinFirstThenRemoveIt() {
        AppSettings.getInstance(app).setBarq("1234");
        open(1);
        // With a PIN already stored, the title reads Set PIN here even after a wrong PIN.
        enter("9999");
        assertEquals("Set PIN", title());
        enter("1234");
        enter("56");
        // Two presses of this key after typing 56 remove both digits, so the 5678 that follows
        // starts from an empty entry.
        screen.findViewById(R.id.ec).performClick();
        screen.findViewById(R.id.ec).performClick();
        assertEquals(R.drawable.af, dot(R.id.dz));
        enter("5678");
        enter("5678");
        assertEquals("5678", AppSettings.getInstance(app).getBarq());

        // Remove mode clears the PIN only when the current one is entered, and the old 1234 no
        // longer counts.
        open(2);
        enter("1234");
        assertEquals("5678", AppSettings.getInstance(app).getBarq());
        assertFalse(screen.isFinishing());
        enter("5678");
        assertEquals("", AppSettings.getInstance(app).getBarq());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void browserAsksForThePinUntilItIsEntered() {
        // With a PIN stored, opening the browser starts the PIN screen in unlock mode, order 0.
        AppSettings.getInstance(app).setBarq("2468");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Intent ask = shadowOf(browser).getNextStartedActivity();
        assertEquals(PasswordSettings.class.getName(), ask.getComponent().getClassName());
        assertEquals(0, ask.getIntExtra("order", -1));

        screen = Robolectric.buildActivity(PasswordSettings.class, ask).setup().get();
        assertEquals("Enter PIN", title());
        // The hint key shows the first digit of the stored PIN in a toast.
        screen.findViewById(R.id.ea).performClick();
        assertEquals("The PIN starts with 2", ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the app locked, and the right one unlocks it and closes the screen.
        enter("2460");
        assertTrue(BrowserApp.getLockState());
        enter("2468");
        assertFalse(BrowserApp.getLockState());
        assertTrue(screen.isFinishing());
    }
}
