/*
 * Wraps a platform AlertDialog.Builder in a chained API: init creates the builder, the setters
 * pass title, message, cancelability and buttons to it, and show builds and displays the dialog.
 * The three button setters turn a View.OnClickListener into a dialog listener through forward,
 * which InputDialogBuilder also uses.
 */
package com.valnoria.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A plain AlertDialog; a button closes it and then calls its listener, which may be null.
 */
public class AlertDialogBuilder {

    private final Activity activity;
    private AlertDialog.Builder builder;

    public AlertDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run before any setter or show, since they all call builder, which is null until here;
     * calling it again starts a new builder and drops earlier settings.
     */
    public AlertDialogBuilder init() {
        builder = new AlertDialog.Builder(activity);
        return this;
    }

    public AlertDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, forward(listener));
        return this;
    }

    public AlertDialogBuilder setNeutralButton(String text, View.OnClickListener listener) {
        builder.setNeutralButton(text, forward(listener));
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, forward(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // The which code names the clicked button, so the listener gets that Button as
                    // its view.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
