package com.welnebex.digitalpublishingguide.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Where downloaded issues live and whether there is room for another one.
 */
public class FileUtils {

    /**
     * Checks the free space of the primary external storage, the volume that holds the app's
     * external files folder, against the given size in bytes.
     */
    public static boolean isThereEnoughSpace(long fileSize) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes() > fileSize;
    }

    /**
     * The folder DownloadService saves into (the app's external Download folder), ending with a
     * separator, because file and entry names are appended by plain concatenation.
     */
    public static String getParentFolder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator;
    }
}
