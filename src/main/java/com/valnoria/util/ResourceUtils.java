/*
 * Wraps resource lookups and background setting, choosing between the newer framework method and
 * its older deprecated form according to the device API level.
 */
package com.valnoria.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ResourceUtils {
    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Marshmallow and later the color is resolved with a null theme.
            return context.getResources().getColor(id, null);
        } else {
            return context.getResources().getColor(id);
        }
    }

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    //getString, 格式化参数
    public static String getFormattedString(Context context, int id, Object... parms) {
        // parms are passed as format arguments to the string resource, e.g. a resource "%1$d
        // files" with 3 gives "3 files".
        return context.getResources().getString(id, parms);
    }

    public static int getDimensionPixelSize(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public static void setBackground(View view, Drawable drawable) {
        // Does nothing for a null view or for one without a context.
        if (view != null && view.getContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }
}
