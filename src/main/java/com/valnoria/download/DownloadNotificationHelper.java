package com.valnoria.download;

import android.content.Context;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.valnoria.util.Toaster;

import junit.framework.Assert;

/**
 * Download listener that updates the notification and the bound list item.
 */
public abstract class DownloadNotificationHelper extends FileDownloadListener {

    private Context context = null;
    private final FileDownloadNotificationHelper notificationHelper;

    public DownloadNotificationHelper(Context context, FileDownloadNotificationHelper notificationHelper) {
        // A null helper fails here with junit's AssertionFailedError, so the notify methods can
        // use the helper without a null check.
        Assert.assertNotNull("FileDownloadNotificationHelper must not null", notificationHelper);
        this.notificationHelper = notificationHelper;
        this.context = context;

    }

    public Context getContext() {
        return this.context;
    }

    /**
     * May return null, in which case notifyPending posts nothing.
     */
    protected abstract BaseNotificationItem createNotification(BaseDownloadTask task);

    public void notifyPending(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            BaseNotificationItem notification = this.createNotification(task);
            if (notification != null) {
                this.notificationHelper.add(notification);
            }
        }

    }

    /**
     * Unless handleNotify returns true, the stored item's cancel() is called. A missing item is
     * skipped.
     */
    public void notifyPaused(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.notificationHelper.showIndeterminate(task.getId(), task.getStatus());
            BaseNotificationItem notification = this.notificationHelper.remove(task.getId());
            boolean handled = this.handleNotify(task, notification);
            if (!handled) {
                if (notification != null) {
                    notification.cancel();
                }
            }
        }
    }

    public void notifyConnected(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.notificationHelper.showIndeterminate(task.getId(), task.getStatus());
        }
    }

    public void notifyUpdate(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.notificationHelper.showIndeterminate(task.getId(), task.getStatus());
        }
    }

    public void notifyDownloading(BaseDownloadTask task, int soFarMBytes, int totalMBytes) {
        if (!this.isSilent(task)) {
            this.notificationHelper.showProgress(task.getId(), task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());
        }
    }

    /**
     * Returns false by default, so notifyPaused always falls through to the item's cancel().
     */
    protected boolean handleNotify(BaseDownloadTask task, BaseNotificationItem notification) {
        return false;
    }

    /**
     * Returns false by default, so every task reaches the notification helper.
     */
    protected boolean isSilent(BaseDownloadTask task) {
        return false;
    }

    /**
     * The task's tag is used only if it is a holder still bound to this task's id. A recycled
     * holder now showing another row yields null.
     */
    private DownloadAdapter.ViewHolder getViewHolder(BaseDownloadTask task) {
        DownloadAdapter.ViewHolder holder = (DownloadAdapter.ViewHolder)task.getTag();
        return holder != null && holder.getTaskId() != task.getId()? null: holder;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyPending(task);
        this.notifyUpdate(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // Pending shows its label, and setStatusResource then sets the same text
            // again.
            holder.showDownloading(FileDownloadStatus.pending, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.dn);
        }
    }

    @Override
    protected void started(BaseDownloadTask task) {
        super.started(task);
        this.notifyUpdate(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.setStatusResource(R.string.dp);
        }
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.showDownloading(FileDownloadStatus.connected, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.di);
        }
    }

    @Override
    protected void blockComplete(BaseDownloadTask task) {}

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyDownloading(task, soFarBytes, totalBytes);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // Progress takes showDownloading's default branch, which draws sizes and speed.
            holder.showDownloading(FileDownloadStatus.progress, soFarBytes, totalBytes);
        }
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {
        super.retry(task, e, retryingTimes, soFarBytes);
        this.notifyUpdate(task);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        this.notifyConnected(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.showCompleted();
        }
        // The manager drops the finished task whether or not a holder is bound, so a new task for
        // the same id can be stored.
        DownloadManager.getInstance(this.context).removeTask(task.getId());

        Toaster.showToast(this.context, this.context.getResources().getString(R.string.da));
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyPaused(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // The row shows as paused, and the bar is filled from this callback's byte counts.
            holder.showNotDownloaded(FileDownloadStatus.paused, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.dm);
        }
        DownloadManager.getInstance(this.context).removeTask(task.getId());
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        this.notifyPaused(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // The row shows as an error, with counts read from the task rather than taken from
            // callback arguments.
            holder.showNotDownloaded(FileDownloadStatus.error, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
        }
        DownloadManager.getInstance(this.context).removeTask(task.getId());
    }

    @Override
    protected void warn(BaseDownloadTask task) {}
}
