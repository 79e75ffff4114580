/*
 * Builds an AlertDialog holding a RadioGroup with one button per item; choosing one dismisses the
 * dialog and then calls the caller's listener. create must run first, and the dialog field is set
 * only by show, so the change listener relies on show having run.
 */
package com.valnoria.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * An AlertDialog of radio buttons whose ids are their positions; a choice closes it.
 */
public class RadioDialogBuilder {

    private final Activity activity;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public RadioDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public RadioDialogBuilder create() {
        builder = new AlertDialog.Builder(activity);
        return this;
    }

    public RadioDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public RadioDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public RadioDialogBuilder setItemsResource(int arrayId, int checked, RadioGroup.OnCheckedChangeListener listener) {
        return setItems(activity.getResources().getStringArray(arrayId), checked, listener);
    }

    public RadioDialogBuilder setItems(String[] items, int checked, final RadioGroup.OnCheckedChangeListener listener) {
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < items.length; i++) {
            RadioButton button = new RadioButton(activity);
            // Ids equal positions, so checkedId in the listener and the checked argument are both
            // item indexes.
            button.setId(i);
            button.setText(items[i]);
            group.addView(button);
        }
        // Checked before the listener is attached, so the initial choice neither dismisses the
        // dialog nor reaches the caller.
        group.check(checked);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.dismiss();
                listener.onCheckedChanged(group, checkedId);
            }
        });
        builder.setView(group);
        return this;
    }

    public void show() {
        // Keeps the shown dialog for the change listener to dismiss.
        dialog = builder.show();
    }
}
