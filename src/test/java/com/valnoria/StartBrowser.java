/*
 * Launches BrowserActivity as a launch would: with a launcher intent, or with a VIEW intent when
 * the url system property is set. It then prints the address bar text, the title and current URL
 * of each entry in the activity's windows list, and the start page sites when that list is shown.
 * Finally it draws the whole window into a 480 by 800 bitmap saved as a PNG.
 */
package com.valnoria;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.ui.view.WebTabManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The start command (README): BrowserActivity launched as Android launches it, from the launcher
 * or with a VIEW intent for -Durl; prints what the screen shows and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser extends AppTest {

    @Test
    public void start() throws Exception {
        // An empty default means that running without the url property selects the launcher
        // intent.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The window is laid out before any views are read, since a RecyclerView creates its child
        // rows only during layout.
        layOut(activity);
        idle();

        System.out.println("Address bar: " + ((EditText) activity.findViewById(R.id.url_bar)).getText());
        // windows is read by reflection with access checks turned off, and each element is cast to
        // WebTabManager.
        Field field = BrowserActivity.class.getDeclaredField("windows");
        field.setAccessible(true);
        for (Object window : (List<?>) field.get(activity)) {
            System.out.println("Window: " + ((WebTabManager) window).getTitle() + " " + ((WebTabManager) window).getCurrentUrl());
        }
        RecyclerView sites = activity.findViewById(R.id.start_page);
        if (sites.isShown()) {
            // getChildCount counts only the rows currently laid out, not every site in the
            // adapter.
            for (int i = 0; i < sites.getChildCount(); i++) {
                View site = sites.getChildAt(i);
                System.out.println("Start page: " + ((TextView) site.findViewById(R.id.site_name)).getText()
                        + " (" + ((TextView) site.findViewById(R.id.site_category)).getText() + ")");
            }
        }
        // The bitmap size is fixed at 480 by 800; draw paints the decor view at its laid-out size
        // into it.
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(shot));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
