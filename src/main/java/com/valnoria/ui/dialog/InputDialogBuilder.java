/*
 * Builds an AlertDialog whose view is a vertical layout of two text fields, the second hidden
 * unless setMultiField(true) is called. init creates the layout and fields and must run before any
 * other call. The positive button hands both field texts to an InputCallback, and the negative
 * button goes through AlertDialogBuilder.forward.
 */
package com.valnoria.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * An AlertDialog with one input field, or two with setMultiField(true).
 */
public class InputDialogBuilder {

    private final Activity activity;
    private AlertDialog.Builder builder;
    private EditText firstInput;
    private EditText secondInput;

    public InputDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public InputDialogBuilder init() {
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        firstInput = new EditText(activity);
        secondInput = new EditText(activity);
        // GONE rather than INVISIBLE, so the hidden field takes no space in the layout.
        secondInput.setVisibility(View.GONE);
        fields.addView(firstInput);
        fields.addView(secondInput);
        builder = new AlertDialog.Builder(activity).setView(fields);
        return this;
    }

    public InputDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public InputDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public InputDialogBuilder setMultiField(boolean multiField) {
        secondInput.setVisibility(multiField ? View.VISIBLE : View.GONE);
        return this;
    }

    public InputDialogBuilder setInput(String hint, String value) {
        firstInput.setHint(hint);
        firstInput.setText(value);
        return this;
    }

    /**
     * Only fills the second field; it stays hidden until setMultiField(true).
     */
    public InputDialogBuilder addInput(String hint, String value) {
        secondInput.setHint(hint);
        secondInput.setText(value);
        return this;
    }

    public InputDialogBuilder setPositiveButton(String text, final InputCallback callback) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Texts are read when the button is clicked. The second is passed even while its
                // field is hidden, holding whatever addInput or typing left there, or empty
                // otherwise. The third argument is always "" and checked is always false here.
                callback.onInput(firstInput.getText().toString(), secondInput.getText().toString(), "", false);
            }
        });
        return this;
    }

    public InputDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, AlertDialogBuilder.forward(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    public interface InputCallback {
        void onInput(String first, String second, String third, boolean checked);
    }
}
