/*
 * Shows a two-button AlertDialog through AlertDialogBuilder, with the R.string.bn label on the
 * positive button and R.string.bf on the negative. Each button dismisses the dialog before calling
 * its listener. The constructor takes message before title.
 */
package com.valnoria.ui.dialog.confirm;

import android.app.Activity;
import android.view.View;

import cc.sailortech.browser.R;

import com.valnoria.ui.dialog.AlertDialogBuilder;

/**
 * Asks a yes or no question; either listener may be null.
 */
public class ConfirmDialog {

    private final AlertDialogBuilder builder;

    public ConfirmDialog(Activity activity, String message, String title, View.OnClickListener yes,
                         View.OnClickListener no) {
        builder = new AlertDialogBuilder(activity).init().setTitle(title).setMessage(message)
                .setPositiveButton(activity.getString(R.string.bn), yes)
                .setNegativeButton(activity.getString(R.string.bf), no);
    }

    public void show() {
        builder.show();
    }
}
