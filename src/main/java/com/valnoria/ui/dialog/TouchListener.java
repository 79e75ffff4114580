/*
 * Drags a view sideways with the finger and, on release past the threshold, reports it as
 * dismissed through the callback. onDown decides for each gesture whether the view is tracked.
 * tracking and downX carry that gesture's state from down to up or cancel.
 */
package com.valnoria.ui.dialog;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe to dismiss: a touch that moves the view sideways past threshold pixels dismisses it.
 */
public class TouchListener implements View.OnTouchListener {

    private final View view;
    private final Object token;
    private final int threshold;
    private final Callback callback;
    private float downX;
    private boolean tracking;

    public TouchListener(View view, Object token, int threshold, Callback callback) {
        this.view = view;
        this.token = token;
        this.threshold = threshold;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                tracking = callback.onDown(token);
                // Not consumed, so the view still sees the press and can still click.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // Raw screen x is used because the view itself moves; an x relative to the
                    // view would shift with the translation.
                    view.setTranslationX(event.getRawX() - downX);
                }
                return false;
            case MotionEvent.ACTION_UP:
                view.setTranslationX(0);
                // Strictly greater, in either direction: with threshold 100, a 150 px move left
                // dismisses and a move of exactly 100 does not.
                if (tracking && Math.abs(event.getRawX() - downX) > threshold) {
                    tracking = false;
                    callback.onDismiss(view, token);
                    // consumed, so the swipe is not also a click
                    return true;
                }
                tracking = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                view.setTranslationX(0);
                tracking = false;
                return false;
            default:
                return false;
        }
    }

    public interface Callback {
        boolean onDown(Object token);

        void onDismiss(View view, Object token);

        void onDismiss();
    }
}
