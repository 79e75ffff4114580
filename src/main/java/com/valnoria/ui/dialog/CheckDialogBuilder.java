/*
 * Builds a multi-choice AlertDialog that writes item clicks into the caller's checked array and
 * whose positive button packs that array into one int for the listener. create must run before the
 * other calls.
 */
package com.valnoria.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog of check boxes. The positive button's which is the number written "1" and then
 * one digit per item, 1 checked and 0 not: {true, false} gives 110.
 */
public class CheckDialogBuilder {

    private final Context context;
    private AlertDialog.Builder builder;

    public CheckDialogBuilder(Context context) {
        this.context = context;
    }

    public CheckDialogBuilder create() {
        builder = new AlertDialog.Builder(context);
        return this;
    }

    public CheckDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public CheckDialogBuilder setMultiChoiceItems(String[] items, final boolean[] checked, String positiveText,
                                                  final DialogInterface.OnClickListener listener) {
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Writes into the array the caller passed, so it holds the current choices when
                // the positive button runs; items and checked must be the same length.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The leading 1 keeps leading zeros: {false, true} gives 101, where "01" alone
                // would parse to 1.
                StringBuilder digits = new StringBuilder("1");
                for (boolean item : checked) {
                    digits.append(item ? '1' : '0');
                }
                // Fits up to nine items; ten give eleven digits, past int range, and parseInt
                // throws NumberFormatException.
                listener.onClick(dialog, Integer.parseInt(digits.toString()));
            }
        });
        return this;
    }

    public CheckDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public void show() {
        builder.show();
    }
}
