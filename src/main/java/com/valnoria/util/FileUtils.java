/*
 * Collects file helpers for choosing a download folder, finding removable storage, reading
 * extensions, mapping them to MIME types and deleting directory trees. The download folder is
 * either the app's folder on a removable volume or the public Downloads directory. Removable
 * storage is found by reflecting over StorageManager's volume list. getDownloadDirectory relies on
 * hasSdCard, which uses getStoragePath, while getMimeTypeFromFileName chains getLowerExtension
 * into getMimeTypeFromExtension.
 */
package com.valnoria.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Locale;

public final class FileUtils {

    public static String getDownloadDirectory(Context context, boolean preferSd) {
        String dirPath;

        boolean inSd = hasSdCard(context) && preferSd;
        // Uses the SD card only when the caller asks for it, a removable volume was found and it
        // has a files dir. Multiple external dirs need KitKat or later.
        File[] dirs = inSd && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? context.getExternalFilesDirs(null) : new File[0];
        if (dirs.length > 1 && dirs[1] != null) {
            // use sdcard: the second external files dir, the app's folder on the first secondary
            // volume
            dirPath = dirs[1].getAbsolutePath();
        } else {
            // Otherwise the public Downloads folder.
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        }
        // The returned path always ends with a slash, so callers can append a file name directly.
        dirPath += "/";

        File dir = new File(dirPath);
        // The directory is created when missing, but the path is returned even if mkdirs fails;
        // only a successful check is logged.
        if (dir.exists() || dir.mkdirs()) {
            CrashReporter.log("download", dirPath);
        }

        return dirPath;
    }

    // 判断是否存在SD卡
    public static boolean hasSdCard(Context context) {
        return !TextUtils.isEmpty(getStoragePath(context, true));
    }

    /**
     * Returns the path of the first volume whose removable flag equals is_removale, or null when
     * none matches or any reflective call fails.
     */
    private static String getStoragePath(Context context, boolean is_removale) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(storageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (is_removale == removable) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFileExtension(String fileName) {

        String extension = "";
        int i = fileName.lastIndexOf(".");

        if (i != -1) {
            // The extension keeps its dot and starts at the last one, e.g. "a.tar.gz" gives ".gz";
            // fileName must be non-null.
            extension = fileName.substring(fileName.lastIndexOf("."));
        }
        return extension;
    }

    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String aChildren : children) {
                    if(TextUtils.isEmpty(aChildren)){
                        continue;
                    }
                    // Children are deleted first because a directory must be empty before delete
                    // succeeds; the first failure stops the walk and returns false, leaving the
                    // remaining entries in place.
                    boolean success = deleteRecursively(new File(dir, aChildren));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        // Plain files reach this line directly; a null argument returns false.
        return dir != null && dir.delete();
    }

    private static String getLowerExtension(String filename) {
        String extension = null;
        // Empty names and names ending in a dot yield null, as do names without any dot.
        if (!filename.equals("") && !filename.endsWith(".")) {
            int index = filename.lastIndexOf(".");
            if (index != -1) {
                extension = filename.substring(index + 1).toLowerCase(Locale.US);
                // deal the namefrom nginx
                if (extension.contains("(")) {
                    // Cuts a suffix starting at "(", e.g. "report.PDF(1)" becomes "pdf".
                    extension = extension.substring(0, extension.indexOf("("));
                }
            }
        }
        return extension;
    }

    public static String getMimeTypeFromFileName(String fileName) {
        // The extension is lowercased before lookup, so "photo.JPG" looks up "jpg".
        String ext = getLowerExtension(fileName);
        return getMimeTypeFromExtension(ext);
    }

    public static String getMimeTypeFromExtension(String extension) {

        if (extension == null) {
            return "file/*";
        }
        String type;
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (type == null || type.isEmpty()) {
            type = "file/*";
        }

        return type;
    }
}
