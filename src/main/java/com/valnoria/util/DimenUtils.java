/*
 * Static helpers for activity window setup, dp-to-pixel conversion, sampling a WebView's top edge
 * colour and two short view animations.
 */
package com.valnoria.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.TextView;

public final class DimenUtils {

    public static void setupWindow(Activity activity) {
        // Window features must be requested before the activity sets its content.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static int dp(Context context, int dp) {
        // Density 1.5 turns 3 dp into 4.5, which rounds to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setTextSelected(TextView view, boolean selected) {
        view.setSelected(selected);
    }

    /**
     * The colour of the page's top edge as the view draws it, -1 while the view has no size.
     */
    public static int getTopEdgeColor(WebView view) {
        if (view.getWidth() <= 0) {
            return -1;
        }
        // A one-pixel-high bitmap: drawing the whole view into it keeps only the top row, because
        // the canvas clips to the bitmap.
        Bitmap edge = Bitmap.createBitmap(view.getWidth(), 1, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(edge));
        int color = edge.getPixel(view.getWidth() / 2, 0);
        edge.recycle();
        return color;
    }

    public static void shakeView(View view) {
        Animation shake = new TranslateAnimation(0, dp(view.getContext(), 10), 0, 0);
        // Four sine cycles in 400 ms swing the view up to 10 dp to each side of its place.
        shake.setInterpolator(new CycleInterpolator(4));
        shake.setDuration(400);
        view.startAnimation(shake);
    }

    public static void flashView(View view) {
        Animation flash = new AlphaAnimation(1f, 0.3f);
        flash.setDuration(150);
        // One reversed repeat fades the view to 30% over 150 ms and back, 300 ms in all.
        flash.setRepeatCount(1);
        flash.setRepeatMode(Animation.REVERSE);
        view.startAnimation(flash);
    }
}
