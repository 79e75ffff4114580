/*
 * Reacts to four broadcast actions. A finished download shows a toast, and a clicked download
 * notification opens the system downloads list. A connectivity change or the screen turning off
 * calls back into the browser activity. The last two branches cast the receiving context to
 * BrowserActivity, so for those actions the receiver must be registered with that activity as its
 * context.
 */
package com.valnoria.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cc.sailortech.browser.R;

import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.util.Toaster;

/**
 * Handles [Intent]s broadcast by the system and the application.
 */
public class BrowserBroadcastReceiver extends BroadcastReceiver {

	public BrowserBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			Toaster.showToast(context, context.getResources().getString(R.string.da));
		} else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent downloadList = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			// A receiver's context need not be an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			downloadList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If starting the downloads list fails, for example because no app handles that
			// action, the exception is only printed.
			try {
				context.startActivity(downloadList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			((BrowserActivity)context).refreshTabs();
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			((BrowserActivity)context).updateAppMode();
		}
	}

}
