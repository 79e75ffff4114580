/*
 * Supplies the notification items used by the download listener: each task gets a
 * NotificationTaskHelper carrying the task id and file name. Each item builds one
 * NotificationCompat builder when it is created and reuses it on every show call. Only the title,
 * text, ongoing flag, ticker and progress change between calls. The result is posted under the
 * task id, so each call replaces the last notification for that task, and tapping it opens
 * BrowserActivity with the extra ui set to download.
 */
package com.valnoria.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.valnoria.ui.activity.BrowserActivity;
import com.valnoria.util.ResourceUtils;
import com.valnoria.util.UrlUtils;

public class NotificationDownloadHelper extends DownloadNotificationHelper {

    public NotificationDownloadHelper(Context context, FileDownloadNotificationHelper notificationHelper) {
        super(context, notificationHelper);
    }

    @Override
    protected BaseNotificationItem createNotification(BaseDownloadTask task) {
        // The notification uses task.getId() as its id, the same id that rows and DownloadManager key
        // on. The text starts empty.
        return new NotificationTaskHelper(getContext(), task.getId(), task.getFilename(), "");
    }

    @Override
    public void notifyPaused(BaseDownloadTask task) {
        super.notifyPaused(task);
    }

    /**
     * One notification per task. BaseNotificationItem supplies the byte counts and the
     * description, and the speed baseline is kept in the two fields below.
     */
    public static class NotificationTaskHelper extends BaseNotificationItem {
        /**
         * The bytes and time at the first progress update with bytes, used as the baseline for the
         * average speed.
         */
        private long startBytes = 0L;
        private long startTimeMillis = 0L;
        private Context context;
        NotificationCompat.Builder builder;
        PendingIntent contentIntent;

        private NotificationTaskHelper(Context context, int id, String title, String text) {
            super(id, title, text);
            this.context = context;
            Intent downloadIntent = new Intent(context, BrowserActivity.class);
            downloadIntent.putExtra("ui", "download");
            // Request code 0 with FLAG_UPDATE_CURRENT makes every item share one PendingIntent,
            // whose extras are replaced by the latest ones.
            contentIntent = PendingIntent.getActivity(context, 0, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder uses the library's application context. The passed context is used only
            // for the intent and for string lookups.
            builder = new NotificationCompat.Builder(FileDownloadHelper.getAppContext());
            // The notification starts as ongoing, at maximum priority, with default lights. show
            // later changes the title, text and ongoing flag.
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX).setContentTitle(getTitle()).setContentText(text).setContentIntent(contentIntent).setSmallIcon(R.drawable.fl);
        }

        @Override
        public void show(boolean isPaused, int status, boolean isReuse) {
            long speed = 0L;
            // Statuses without a case, and any unknown value, keep the item's description as the
            // text.
            String text = getDesc();
            switch (status) {
                case FileDownloadStatus.warn:
                    text = ResourceUtils.getString(this.context, R.string.dq);
                    break;
                case FileDownloadStatus.completed:
                    text = ResourceUtils.getString(this.context, R.string.dh);
                    break;
                case FileDownloadStatus.paused:
                    text = ResourceUtils.getString(this.context, R.string.dm);
                    break;
                case FileDownloadStatus.error:
                    text = ResourceUtils.getString(this.context, R.string.dj);
                    break;
                case FileDownloadStatus.pending:
                    text = ResourceUtils.getString(this.context, R.string.dn);
                    break;
                case FileDownloadStatus.progress:
                    // The first progress update only records a baseline and shows 0/s. Later
                    // updates show the average since then: 2,000,000 bytes over 4,000 ms gives 500
                    // bytes/ms. A baseline of 0 bytes is taken again on the next update.
                    if (this.startBytes == 0L) {
                        this.startBytes = getSofar();
                        this.startTimeMillis = System.currentTimeMillis();
                    }
                    else {
                        speed = (getSofar() - this.startBytes) / Math.max(System.currentTimeMillis() - this.startTimeMillis, 1);
                    }

                    String formatSpeed = UrlUtils.formatSize(speed) + "/s";
                    // Both counts are divided by 1024 before formatting, as in the list row. The
                    // speed is formatted without that division.
                    text = UrlUtils.formatSize(getSofar()/1024) + "/" + UrlUtils.formatSize(getTotal() / 1024) + " " + formatSpeed;
                    break;
                case FileDownloadStatus.retry:
                    text = ResourceUtils.getString(this.context, R.string.dr);
                    break;
                case FileDownloadStatus.started:
                    text = ResourceUtils.getString(this.context, R.string.dp);
                    break;
                default:
                    break;
            }

            builder.setContentTitle(this.getTitle()).setContentText(text);
            // The ticker and the ongoing flag change only when isPaused is true. Otherwise they
            // keep their last values.
            if (isPaused) {
                builder.setTicker(text);
                // A completed download, as DownloadManager.isCompleted tells, stops being ongoing.
                if (status == FileDownloadStatus.completed) {
                    builder.setOngoing(false);
                }
                else {
                    builder.setOngoing(true);
                }
            }

            // When completed, the fixed values 1, 1 and false are passed instead of the item's counts.
            if (status != FileDownloadStatus.completed) {
                // The maximum is the total and the progress is the bytes so far. The bar is
                // indeterminate whenever isReuse is false.
                builder.setProgress(this.getTotal(), this.getSofar(), !isReuse);
            }
            else {
                builder.setProgress(1, 1, false);
            }

            // Posting under the item id replaces any earlier notification for the same task.
            this.getManager().notify(this.getId(), builder.build());
        }
    }
}
