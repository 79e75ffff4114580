package com.valnoria.download;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Contains all info related to a downloaded file.
 */
public class DownloadInfo {

    private int id;//下载任务的 id
    private String name;//下载文件的名称
    private String url;//下载的地址
    private String path;//路径
    private String mark;//记录该下载的描述

    /**
     * Gets the id of this download object.
     *
     * @return id of this download entry
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the id of this download object.
     *
     * @param id id to be set on the entry
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets the name of the download file.
     *
     * @param name name of the download file.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name of this download (without path). If user has provided
     * a description of the download it is given preference.
     *
     * @return name of the file
     */
    public String getName() {
        // A non-empty mark takes precedence over the file name. While a mark is set, setName has
        // no visible effect on this result.
        return TextUtils.isEmpty(mark)? name: mark;
    }

    /**
     * Sets the description for this download.
     *
     * @param mark contains some additional info on the file.
     */
    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * Gets the url for this download.
     *
     * @return url as string
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL for the download file.
     *
     * @param url url to be set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the path of the download file.
     *
     * @return path to the download file.
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path for this download file.
     *
     * @param path path to be set.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the ContentValues object for this download entry. In which keys are database column names and values are object values.
     *
     * @return ContentValues object of this download
     */
    public ContentValues toContentValues() {
        // Keys are the column names written for this entry, so renaming one writes a different
        // column. A null field is stored as a null value, and the raw name is stored, not the one
        // getName returns.
        ContentValues values = new ContentValues();
        values.put("download_id", id);
        values.put("download_name", name);
        values.put("download_url", url);
        values.put("download_path", path);
        values.put("download_mark", mark);

        return values;
    }
}
