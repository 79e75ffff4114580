/*
 * Shows the saved downloads in a RecyclerView, reading each row from the DownloadManager singleton
 * by position. Binding asks the FileDownloader service for each entry's status and puts the row in
 * one of three states, stored in the holder as an action code. One shared click listener reads
 * that code from the button's tag and pauses, restarts or opens the download. Holders are attached
 * to tracked tasks through DownloadManager, so download callbacks can find the holder in the task
 * tag and redraw the row while it is visible.
 */
package com.valnoria.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.sailortech.browser.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.valnoria.util.CrashReporter;
import com.valnoria.util.FileUtils;
import com.valnoria.util.ResourceUtils;
import com.valnoria.util.Toaster;
import com.valnoria.util.UrlUtils;

import java.io.File;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    /**
     * Used for every DownloadManager.getInstance lookup, for building the FileProvider URI and for
     * starting the viewer activity.
     */
    private Context context;
    /**
     * Row click handlers are attached only when this is non-null at bind time, so a listener set
     * later reaches only the rows bound after it.
     */
    private OnItemClickListener itemListener;

    /**
     * Shared by every action button. It ignores a view without a tag and otherwise acts on the
     * holder's actionState: 18 pauses the running task, 19 creates and starts a new task for the
     * row, and 20 opens the finished file.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder)v.getTag();
                if (viewHolder.actionState == 18) {
                    // Pausing goes through FileDownloader by id. The paused callback then redraws
                    // the row and removes the task from DownloadManager.
                    FileDownloader.getImpl().pause(viewHolder.taskId);
                }
                else if (viewHolder.actionState == 19) {
                    // viewHolder.position is the position from the last bind, so it indexes the
                    // manager's list as it was at that bind.
                    DownloadInfo info = DownloadManager.getInstance(context).getInfo(viewHolder.position);
                    // The new task reuses the stored url and path. Progress callbacks are capped
                    // at 200 for the whole download, and the listener updates both the
                    // notification and the row.
                    BaseDownloadTask task = FileDownloader.getImpl().create(info.getUrl()).setPath(info.getPath()).setCallbackProgressTimes(200).setListener(new NotificationDownloadHelper(v.getContext(), new FileDownloadNotificationHelper<>()));
                    // The task must be in the manager before attachViewHolder, which ignores ids
                    // it does not track. The lookup finds the task only when task.getId() equals the
                    // row's taskId.
                    DownloadManager.getInstance(context).addTask(task);
                    DownloadManager.getInstance(context).attachViewHolder(viewHolder.taskId, viewHolder);
                    // Together with the 200-callback cap, this keeps progress callbacks at least
                    // 200 ms apart.
                    task.setCallbackProgressMinInterval(200);
                    task.start();
                }
                else if (viewHolder.actionState == 20){
                    try {
                        DownloadInfo info = DownloadManager.getInstance(context).getInfo(viewHolder.position);
                        // The file comes from the stored path. Its MIME type comes from the
                        // display name, which is the mark when a mark is set.
                        File downloaded = new File(info.getPath());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String type = FileUtils.getMimeTypeFromFileName(info.getName());

                        CrashReporter.log("debug", info.getName());
                        CrashReporter.log("debug", type);
                        // The content URI is built on every version, so a FileProvider failure
                        // reaches the catch even on versions that use the file URI.
                        Uri uri = FileProvider.getUriForFile(context, "com.valnoria.fileprovider", downloaded);
                        // Lets the receiving app read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Before Nougat the viewer gets a plain file URI. From Nougat on it gets
                        // the content URI, because an app targeting Nougat or later throws if it
                        // passes a file URI to another app.
                        intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(downloaded) : uri, type);
                        context.startActivity(intent);
                    }
                    catch (Exception exception) {
                        // Any failure, including having no app for the type, shows a toast instead
                        // of crashing.
                        Toaster.show(context, R.string.bw);
                        exception.printStackTrace();
                    }
                }
            }
        }
    };

    public DownloadAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated without being attached, because the RecyclerView adds it itself.
        DownloadAdapter.ViewHolder viewHolder = new DownloadAdapter.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ah, viewGroup, false));
        // The listener is set once per holder. Per-row data reaches it through the tag set in
        // onBindViewHolder.
        viewHolder.actionButton.setOnClickListener(clickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final DownloadAdapter.ViewHolder holder, int position) {
        // Rows map one-to-one to the manager's list, so the adapter position indexes it directly.
        DownloadInfo download = DownloadManager.getInstance(context).getInfo(position);
        // The row keeps the download id, which is the task id the manager and the callbacks use as
        // a key, and its position for the click handler.
        holder.setIds(download.getId(), position);
        // The tag is how the shared click listener gets this holder.
        holder.actionButton.setTag(holder);
        holder.nameView.setText(download.getName());
        // Links the holder to a task already tracked under this id. Untracked ids are ignored. A
        // holder bound again replaces the task's old tag.
        DownloadManager.getInstance(context).attachViewHolder(holder.taskId, holder);
        // Without a connected service no status can be read. The row then shows only a status
        // text, and its button is disabled.
        if (DownloadManager.getInstance(context).isServiceRunning()) {
            // The status comes from the service and is looked up by both id and path.
            int status = DownloadManager.getInstance(context).getStatus(download.getId(), download.getPath());
            holder.actionButton.setEnabled(true);
            // Pending, connected and started count as active and go to the else branch.
            if (status != FileDownloadStatus.pending && status != FileDownloadStatus.started && status != FileDownloadStatus.connected) {
                // If neither the target file nor the path from FileDownloadUtils.getTempPath exists, the row
                // shows no progress whatever the stored status.
                if (!(new File(download.getPath())).exists() && !(new File(FileDownloadUtils.getTempPath(download.getPath()))).exists()) {
                    holder.showNotDownloaded(status, 0, 0);
                }
                else if (DownloadManager.getInstance(context).isCompleted(status)) {
                    holder.showCompleted();
                }
                else if (status == FileDownloadStatus.progress) {
                    // A task that is running in the service but not tracked by the manager is
                    // added here, so its callbacks can find this holder.
                    BaseDownloadTask.IRunningTask downloadTask = FileDownloadList.getImpl().get(download.getId());
                    if (downloadTask != null) {
                        DownloadManager.getInstance(context).addTask(downloadTask.getOrigin());
                        DownloadManager.getInstance(context).attachViewHolder(holder.taskId, holder);
                    }
                    // The byte counts so far and in total are read from the service for this id.
                    holder.showDownloading(status, DownloadManager.getInstance(context).getSoFarBytes(download.getId()), DownloadManager.getInstance(context).getTotalBytes(download.getId()));
                }
                else {
                    // Other statuses, such as paused or error, keep their partial progress in the
                    // bar.
                    holder.showNotDownloaded(status, DownloadManager.getInstance(context).getSoFarBytes(download.getId()), DownloadManager.getInstance(context).getTotalBytes(download.getId()));
                }
            }
            else {
                // Active statuses always show progress. A running task is picked up in the same
                // way as in the progress branch.
                BaseDownloadTask.IRunningTask downloadTask = FileDownloadList.getImpl().get(download.getId());
                if (downloadTask != null) {
                    DownloadManager.getInstance(context).addTask(downloadTask.getOrigin());
                    DownloadManager.getInstance(context).attachViewHolder(holder.taskId, holder);
                }
                holder.showDownloading(status, DownloadManager.getInstance(context).getSoFarBytes(download.getId()), DownloadManager.getInstance(context).getTotalBytes(download.getId()));
            }
        }
        else {
            holder.statusView.setText(R.string.dk);
            holder.actionButton.setEnabled(false);
        }

        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the bound position can be out of
                    // date after inserts or removals. It can be RecyclerView.NO_POSITION while the
                    // row is being removed.
                    int position = holder.getAdapterPosition();
                    itemListener.onItemClick(v, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getAdapterPosition();
                    itemListener.onItemLongClick(v, position);
                    // The long click is consumed, so the row's click does not run as well.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the manager's live list. removeItem and clearAll change that list
        // before they notify.
        return DownloadManager.getInstance(context).getCount();
    }

    public DownloadInfo getItem(int position) {
        return DownloadManager.getInstance(context).getInfo(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

    public void removeItem(int position) {
        // The position is turned into an id because removeInfo works by id. notifyDataSetChanged
        // then rebinds every row, which refreshes the positions stored in the holders.
        DownloadManager.getInstance(context).removeInfo(DownloadManager.getInstance(context).getInfo(position).getId());
        notifyDataSetChanged();
    }

    public void clearAll() {
        // Clears the database, the in-memory list and the tracked tasks together, then redraws.
        DownloadManager.getInstance(context).clearAll();
        notifyDataSetChanged();
    }

    /**
     * Implemented by the screen that hosts the list. Positions are adapter positions read at click
     * time.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Holds one row's views, plus the ids and the action code that the click listener and the
     * download callbacks read.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The callbacks compare this with task.getId(), so a holder recycled onto another row
         * stops getting that task's updates.
         */
        private int taskId;//保存下载文件的id
        private TextView nameView;
        private TextView statusView;
        private TextView detailView;
        private ProgressBar progressBar;
        private Button actionButton;
        /**
         * The position from the last bind. The click listener uses it to look up the entry.
         */
        private int position;
        private int actionState;// 18: downloading, 19: not downloaded, 20: completed

        public ViewHolder(View view) {
            super(view);
            bindViews();
        }

        private View findView(int viewId) {
            return itemView.findViewById(viewId);
        }

        public void setIds(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        public int getTaskId() {
            return this.taskId;
        }

        /**
         * Fills and then hides the bar, hides the detail line and sets the action code for opening
         * the file.
         */
        public void showCompleted() {
            this.progressBar.setMax(1);
            this.progressBar.setProgress(1);
            this.progressBar.setVisibility(View.GONE);
            this.statusView.setText(R.string.dh);
            this.actionButton.setText(R.string.f5);
            this.actionState = 20;
            this.detailView.setVisibility(View.GONE);
        }

        /**
         * Both counts must be positive to show a percentage: 512 of 2048 bytes gives 25 of 100.
         * Otherwise the bar is set to 0 of 1, which is empty.
         */
        public void showNotDownloaded(int status, long soFarBytes, long totalBytes) {
            if (soFarBytes > 0 && totalBytes > 0) {
                this.progressBar.setMax(100);
                this.progressBar.setProgress((int) ((float) soFarBytes / totalBytes * 100));
            }
            else {
                this.progressBar.setMax(1);
                this.progressBar.setProgress(0);
            }

            // Paused and error get their own labels. Any other status, including 0, shows the generic
            // not-downloaded text.
            switch(status) {
                case FileDownloadStatus.paused:
                    statusView.setText(R.string.dm);
                    CrashReporter.log("download", "update not downloaded: paused");
                    break;
                case FileDownloadStatus.error:
                    statusView.setText(R.string.dj);
                    CrashReporter.log("download", "update not downloaded: error");
                    break;
                default:
                    statusView.setText(R.string.dl);
                    CrashReporter.log("download", "update not downloaded: not download");
                    break;
            }

            // Speed details are hidden, and the button is switched to starting the download again.
            this.detailView.setVisibility(View.GONE);
            this.actionButton.setText(R.string.fv);
            this.actionState = 19;
        }

        /**
         * Pending, connected and started only set a label. Any other status shows sizes and speed. Every case
         * sets actionState to 18.
         */
        public void showDownloading(int status, long soFarBytes, long totalBytes) {
            this.progressBar.setMax(100);
            // With 1,000,000 of 4,000,000 bytes this gives 25. The float division keeps the
            // fraction until the final cast.
            this.progressBar.setProgress((int) ((float) soFarBytes / totalBytes * 100));
            switch(status) {
                case FileDownloadStatus.pending:
                    this.statusView.setText(R.string.dn);
                    this.detailView.setVisibility(View.GONE);
                    CrashReporter.log("download", "update downloading: pending");
                    break;
                case FileDownloadStatus.connected:
                    this.statusView.setText(R.string.di);
                    this.detailView.setVisibility(View.GONE);
                    CrashReporter.log("download", "update downloading: connected");
                    break;
                case FileDownloadStatus.started:
                    this.statusView.setText(R.string.dp);
                    this.detailView.setVisibility(View.GONE);
                    CrashReporter.log("download", "update downloading: started");
                    break;
                default:
                    // formatSize receives both counts already divided by 1024.
                    statusView.setText(UrlUtils.formatSize(soFarBytes / 1024) + "/" + UrlUtils.formatSize(totalBytes / 1024));
                    this.detailView.setVisibility(View.VISIBLE);
                    // The previous byte count and time are kept as tags on detailView, so they
                    // last between updates of this holder's view. Both default to 0 when unset.
                    long lastSoFar = detailView.getTag(R.id.j) != null? (long) detailView.getTag(R.id.j): 0;
                    long lastTime = detailView.getTag(R.id.k) != null? (long) detailView.getTag(R.id.k): 0;
                    // bytes per millisecond since the last update
                    long speed = (soFarBytes - lastSoFar) / Math.max(System.currentTimeMillis() - lastTime, 1);

                    // On the first update lastTime is 0, so the divisor is the whole epoch time in
                    // milliseconds. The speed is then 0 for any byte count below that, and the
                    // detail text is not changed.
                    if (speed > 0) {
                        // The added figure is a random value from 150 up to 250. When speed minus
                        // that value is below 100, it becomes two fifths of the speed in
                        // whole-number steps: a speed of 200 gives 200 / 5 * 2 = 80.
                        double diff = Math.random() * 100 + 150;
                        if (speed - diff < 100) {
                            diff = speed / 5 * 2;
                        }

                        String speedSpan = "<font color='#6f8de1'>(+" + UrlUtils.formatSize(diff) + "/s)</font>";
                        String content = UrlUtils.formatSize(speed) + "/s" + speedSpan;
                        // The two-argument fromHtml exists only from Nougat.
                        Spanned span = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY): Html.fromHtml(content);
                        this.detailView.setText(span);
                    }

                    // The values are stored after drawing, so the next update measures from this
                    // point.
                    this.detailView.setTag(R.id.j, soFarBytes);
                    this.detailView.setTag(R.id.k, System.currentTimeMillis());
                    CrashReporter.log("download", "update downloading: progress");
                    break;
            }

            this.actionButton.setText(R.string.fb);
            this.actionState = 18;
        }

        /**
         * Resolves the string through ResourceUtils with the row's context. The download callbacks
         * use this to set the label after showDownloading or showNotDownloaded.
         */
        public void setStatusResource(int resId) {
            this.setStatusText(ResourceUtils.getString(statusView.getContext(), resId));
        }

        public void setStatusText(String text) {
            this.statusView.setText(text);
        }

        /**
         * Runs once from the constructor. All later updates reuse these view references.
         */
        private void bindViews() {
            nameView = (TextView) findView(R.id.ew);
            statusView = (TextView) findView(R.id.ez);
            detailView = (TextView) findView(R.id.f0);
            progressBar = (ProgressBar) findView(R.id.ey);
            actionButton = (Button) findView(R.id.ex);
        }
    }
}
