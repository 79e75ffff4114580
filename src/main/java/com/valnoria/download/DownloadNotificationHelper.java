package com.valnoria.download;

import android.content.Context;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.valnoria.util.UrlUtils;

import junit.framework.Assert;

/**
 * Download listener that updates the notification and the bound list item.
 */
public abstract class DownloadNotificationHelper extends FileDownloadListener {

    private Context context = null;
    private final FileDownloadNotificationHelper listener;

    public DownloadNotificationHelper(Context context, FileDownloadNotificationHelper listener) {
        // A null helper fails here with junit's AssertionFailedError, so the notify methods can
        // use the listener without a null check.
        Assert.assertNotNull("FileDownloadNotificationHelper must not null", listener);
        this.listener = listener;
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
                this.listener.a(notification);
            }
        }

    }

    /**
     * Unless handleNotify returns true, the stored item's a() is called. A missing item is
     * skipped.
     */
    public void notifyPaused(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.listener.a(task.e(), task.r());
            BaseNotificationItem notification = this.listener.b(task.e());
            boolean handled = this.handleNotify(task, notification);
            if (!handled) {
                if (notification != null) {
                    notification.a();
                }
            }
        }
    }

    public void notifyConnected(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.listener.a(task.e(), task.r());
        }
    }

    public void notifyUpdate(BaseDownloadTask task) {
        if (!this.isSilent(task)) {
            this.listener.a(task.e(), task.r());
        }
    }

    public void notifyDownloading(BaseDownloadTask task, int soFarMBytes, int totalMBytes) {
        if (!this.isSilent(task)) {
            this.listener.a(task.e(), task.n(), task.p());
        }
    }

    /**
     * Returns false by default, so notifyPaused always falls through to the item's a().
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
        DownloadAdapter.ViewHolder holder = (DownloadAdapter.ViewHolder)task.u();
        return holder != null && holder.getTaskId() != task.e()? null: holder;
    }

    @Override
    protected void a(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyPending(task);
        this.notifyUpdate(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // Status 1 shows the pending label, and setStatusResource then sets the same text
            // again.
            holder.showDownloading(1, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.dn);
        }
    }

    @Override
    protected void a(BaseDownloadTask task) {
        super.a(task);
        this.notifyUpdate(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.setStatusResource(R.string.dp);
        }
    }

    @Override
    protected void a(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        super.a(task, etag, isContinue, soFarBytes, totalBytes);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.showDownloading(2, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.di);
        }
    }

    @Override
    protected void b(BaseDownloadTask task) {}

    @Override
    protected void b(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyDownloading(task, soFarBytes, totalBytes);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // Status 3 takes showDownloading's default branch, which draws sizes and speed.
            holder.showDownloading(3, soFarBytes, totalBytes);
        }
    }

    @Override
    protected void a(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {
        super.a(task, e, retryingTimes, soFarBytes);
        this.notifyUpdate(task);
    }

    @Override
    protected void c(BaseDownloadTask task) {
        this.notifyConnected(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            holder.showCompleted();
            // The manager drops the task only when a holder is bound. The toast below is shown
            // either way.
            DownloadManager.getInstance(this.context).removeTask(task.e());
        }

        UrlUtils.showToast(this.context, this.context.getResources().getString(R.string.da));
    }

    @Override
    protected void c(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        this.notifyPaused(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // -2 shows the row as paused, and the bar is filled from this callback's byte counts.
            holder.showNotDownloaded(-2, soFarBytes, totalBytes);
            holder.setStatusResource(R.string.dm);
            DownloadManager.getInstance(this.context).removeTask(task.e());
        }
    }

    @Override
    protected void a(BaseDownloadTask task, Throwable e) {
        this.notifyPaused(task);
        DownloadAdapter.ViewHolder holder = this.getViewHolder(task);
        if (holder != null){
            // -1 shows the row as an error, with counts read from the task rather than taken from
            // callback arguments.
            holder.showNotDownloaded(-1, task.o(), task.q());
            DownloadManager.getInstance(this.context).removeTask(task.e());
        }
    }

    @Override
    protected void d(BaseDownloadTask task) {}
}
