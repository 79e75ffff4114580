/*
 * Static helpers for locale checks, installed-app and manifest queries, toasts and alerts, opening
 * the store page, and mapping a web page's capture requests to runtime permissions.
 * checkPermission asks for any permissions still missing, and onPermissionsResult reads the grant
 * results of that request.
 */
package com.valnoria.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Toaster {

    public static boolean isArabic() {
        // Compares the language code only, so Arabic in any region counts.
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when the Play Store app is installed.
     */
    public static boolean isAvailable() {
        try {
            // Uses the context held by the download library instead of a parameter, so that
            // library must have been given one first.
            FileDownloadHelper.getAppContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The manifest's CHANNEL meta-data, "" when there is none.
     */
    public static String getChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none. A CHANNEL value written as a
            // number is stored as a number, so getString also gives null and "" comes back.
            String channel = metaData == null ? null : metaData.getString("CHANNEL");
            return channel == null ? "" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String title, String message) {
        // The R.string.bn button has no listener, so it only closes the alert.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.bn, null).show();
    }

    public static void rateApp(Activity activity) {
        Uri market = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, market));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * Maps the page's requested resources to permissions: true when all are granted, else they
     * are requested and false is returned.
     */
    public static boolean checkPermission(Context context, String[] webResources) {
        List<String> missing = new ArrayList<>();
        for (String resource : webResources) {
            // Only video and audio capture map to a permission; any other resource gives null and
            // is skipped.
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
            if (permission != null && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // With a non-activity context nothing is requested, but false is still returned.
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 1);
        }
        return false;
    }

    public static void onPermissionsResult(Context context, int requestCode, int[] grantResults) {
        for (int result : grantResults) {
            // Toasts once at the first denial. requestCode is not checked, and empty results show
            // nothing.
            if (result != PackageManager.PERMISSION_GRANTED) {
                show(context, R.string.permission_denied);
                return;
            }
        }
    }
}
