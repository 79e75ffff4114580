/*
 * Stores download entries in one SQLite table whose download_id column is UNIQUE. insert builds a
 * DownloadInfo with an id derived from the URL and path and writes it, loadInfos reads every row
 * back into DownloadInfo objects, and remove and clear delete one row or all rows. Each method
 * gets its database from the helper on demand, so no call order is needed beyond constructing the
 * helper.
 */
package com.valnoria.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.valnoria.download.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The download entries, one row each, with the columns of DownloadInfo.toContentValues.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";

    public DownloadDatabase(Context context) {
        // Schema version 1; because onUpgrade does nothing, raising this number would keep the
        // existing table as it is.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on download_id is what makes a second insert with the same id
        // fail, which insert reports as null.
        db.execSQL("CREATE TABLE " + TABLE + " (download_id INTEGER UNIQUE, download_name TEXT,"
                + " download_url TEXT, download_path TEXT, download_mark TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All entries, in the order in which they were added.
     */
    public List<DownloadInfo> loadInfos() {
        List<DownloadInfo> infos = new ArrayList<>();
        // Ordering by the implicit rowid returns the rows in insertion order, since rows are only
        // added or deleted here, never updated.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                // getColumnIndexOrThrow throws if a column is missing, so a table without these
                // columns fails loudly instead of yielding half-filled entries.
                info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("download_id")));
                info.setName(cursor.getString(cursor.getColumnIndexOrThrow("download_name")));
                info.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("download_url")));
                info.setPath(cursor.getString(cursor.getColumnIndexOrThrow("download_path")));
                info.setMark(cursor.getString(cursor.getColumnIndexOrThrow("download_mark")));
                infos.add(info);
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws partway
            // through the rows.
            cursor.close();
        }
        return infos;
    }

    /**
     * Returns null when the row cannot be written, e.g. an entry with the same id exists.
     */
    public DownloadInfo insert(String url, String path, String name, String mark) {
        DownloadInfo info = new DownloadInfo();
        info.setId(FileDownloadUtils.generateId(url, path));
        info.setUrl(url);
        info.setPath(path);
        info.setName(name);
        info.setMark(mark);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example by the UNIQUE id, so the built info is returned only when it was actually
        // stored.
        return getWritableDatabase().insert(TABLE, null, info.toContentValues()) != -1 ? info : null;
    }

    public void remove(int id) {
        // Matches on download_id; an id with no row deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE, "download_id = ?", new String[]{String.valueOf(id)});
    }

    public void clear() {
        // A null where clause deletes every row but keeps the table.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
