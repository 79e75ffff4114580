/*
 * Keeps the saved download entries, loaded once from DownloadDatabase, next to a map from task id
 * to the FileDownloader tasks being tracked. Entries are added to and removed from the database
 * and the in-memory list together, and the adapter indexes that list by row position. The adapter
 * adds tasks and the download callbacks remove them, while attachViewHolder puts a row holder in a
 * task's tag for those callbacks. startService binds the service and registers a listener that
 * refreshes the activity's downloads on connect and on disconnect. release removes that listener
 * and drops all tasks.
 */
package com.valnoria.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.valnoria.database.DownloadDatabase;
import com.valnoria.ui.activity.BrowserActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Manages download entries and download files for browser.
 */
public class DownloadManager {
    /**
     * Created by the first getInstance call. The database is built with the context passed then,
     * and contexts passed later are ignored.
     */
    private static DownloadManager instance;

    private DownloadDatabase infoStore;//当前app下载文件的存储
    private List<DownloadInfo> infoList;//存储当前的下载文件信息

    /**
     * Keyed by task id, the same id that DownloadInfo and the adapter rows hold.
     */
    private SparseArray<BaseDownloadTask> tasks = new SparseArray<BaseDownloadTask>();

    /**
     * The single registered service listener. It is kept so it can be removed before a new one is
     * added, and on release.
     */
    private FileDownloadConnectListener connectListener;

    private DownloadManager(Context context) {
        infoStore = new DownloadDatabase(context);
        infoList = infoStore.loadInfos();
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }

        return instance;
    }

    public void addTask(BaseDownloadTask task) {
        // An id that is already present keeps its first task. A newer task object with the same id
        // is stored only after removeTask clears the old one.
        if (tasks.indexOfKey(task.getId()) < 0) {
            tasks.put(task.getId(), task);
        }
    }

    public void removeTask(int taskId) {
        tasks.remove(taskId);
    }

    public void attachViewHolder(int taskId, DownloadAdapter.ViewHolder viewHolder) {
        // The holder becomes the task's tag, which the download listener reads back and checks
        // against the task id.
        BaseDownloadTask task = tasks.get(taskId);
        if (task != null) {
            task.setTag(viewHolder);
        }
    }

    public void clearTasks() {
        tasks.clear();
    }

    public boolean hasTasks() {
        return tasks != null && tasks.size() > 0;
    }

    /**
     * The activity is held only weakly, so the listener does not keep it alive. Both callbacks
     * skip the refresh once it has been collected.
     */
    private void registerListener(final WeakReference<BrowserActivity> reference) {
        // Removing the previous listener first leaves at most one registered.
        if (connectListener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        }

        connectListener = new FileDownloadConnectListener() {
            @Override
            public void connected() {
                try {
                    if (reference != null && reference.get() != null) {
                        reference.get().refreshDownloads();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void disconnected() {
                try {
                    if (reference != null && reference.get() != null) {
                        reference.get().refreshDownloads();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

        FileDownloader.getImpl().addServiceConnectListener(connectListener);
    }

    private void unregisterListener() {
        FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        connectListener = null;
    }

    public void startService(WeakReference<BrowserActivity> reference) {
        // Binding and registering happen only while the service is disconnected. When it is
        // already connected, the existing listener stays.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
            registerListener(reference);
        }
    }

    public void release() {
        unregisterListener();
        clearTasks();
    }

    public boolean isServiceRunning() {
        return FileDownloader.getImpl().isServiceConnected();
    }

    public DownloadInfo getInfo(int index) {
        return infoList.get(index);
    }

    /**
     * Scans the list in order and returns the first entry with this id, or null when none matches,
     * including when the list is empty.
     */
    public DownloadInfo findInfoById(int id) {
        Iterator<DownloadInfo> iterator = infoList.iterator();

        DownloadInfo info;
        do {
            if (!iterator.hasNext()) {
                info = null;
                break;
            }

            info = iterator.next();
        } while(info.getId() != id);

        return info;
    }

    public boolean isCompleted(int status) {
        return status == FileDownloadStatus.completed;
    }

    public int getStatus(int downloadId, String path) {
        return FileDownloader.getImpl().getStatus(downloadId, path);
    }

    public long getTotalBytes(int downloadId) {
        return FileDownloader.getImpl().getTotal(downloadId);
    }

    public long getSoFarBytes(int downloadId) {
        return FileDownloader.getImpl().getSoFar(downloadId);
    }


    public int getCount() {
        return infoList.size();
    }

    /**
     * Returns null when url or path is empty, or when the insert returns null. The id is derived
     * from url and path, so adding the same pair again returns the existing entry without adding a
     * second one.
     */
    public DownloadInfo addInfo(String url, String path, String name, String mark) {
        DownloadInfo info = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
            int id = FileDownloadUtils.generateId(url, path);
            info = findInfoById(id);
            if (info == null) {
                info = infoStore.insert(url, path, name, mark);
                if (info != null) {
                    infoList.add(info);
                }
            }
        }

        return info;
    }

    public void removeInfo(int id) {
        DownloadInfo info = findInfoById(id);
        // The database row is removed even when the entry is not in the list.
        infoStore.remove(id);
        if (info != null) {
            infoList.remove(info);
        }
    }

    public void clearAll() {
        infoStore.clear();
        infoList.clear();
        // Dropping the tasks keeps callbacks from redrawing holders of entries that no longer
        // exist.
        clearTasks();
    }

    public List<DownloadInfo> getInfos() {
        // Returns the live list. Changes made through it are seen by the adapter but are not
        // written to the database.
        return infoList;
    }
}
