/*
 * Detects soft keyboard visibility by watching global layouts of the view with id cw. It compares
 * how much shorter that view is than the root view against the gap measured at the first layout.
 * The listener hears only changes, not every layout, and attachTo must run before any callback can
 * happen.
 */
package com.valnoria.util;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cc.sailortech.browser.R;

public class SoftKeyboardWatcher {

    private ViewGroup contentView;

    private boolean attached = false;
    // container view的底部到content view的高度
    private int baselineHeight = -1;
    private boolean keyboardShown = false;
    private KeyboardListener listener = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;


    /**
     * threshold is in pixels. Repeated calls are ignored while attached, so at most one listener
     * is registered at a time; after detach it can attach again.
     */
    public SoftKeyboardWatcher attachTo(Activity activity, final int threshold) {
        if (!attached) {
            contentView = activity.findViewById(R.id.cw);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (baselineHeight == -1) {
                        // The gap at the first layout becomes the baseline; detach does not reset
                        // it, so a later attach compares against the same value.
                        baselineHeight = contentView.getRootView().getHeight() - contentView.getHeight();
                    }
                    // E.g. root 2000 and content 1800 at first give a baseline of 200; content
                    // shrinking to 1100 makes 2000 - 1100 - 200 = 700, which counts as shown for a
                    // threshold of 300.
                    if (contentView.getRootView().getHeight() - contentView.getHeight() - baselineHeight >= threshold) {
                        onKeyboardShown();
                    } else {
                        onKeyboardHidden();
                    }
                }
            });
            attached = true;
        }
        return this;
    }

    public SoftKeyboardWatcher setListener(KeyboardListener listener) {
        this.listener = listener;
        return this;
    }

    private void onKeyboardShown() {
        // keyboardShown stops repeated layouts in the same state from calling the listener again;
        // with a null listener the state is still updated.
        if (!keyboardShown) {
            if (listener != null) listener.onKeyboardVisibilityChanged(true);
            keyboardShown = true;
        }
    }

    private void onKeyboardHidden() {
        if (keyboardShown) {
            if (listener != null) listener.onKeyboardVisibilityChanged(false);
            keyboardShown = false;
        }
    }

    public void detach() {
        if (attached) {
            // Before Jelly Bean only the older, deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            attached = false;
        }
    }

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }
}
