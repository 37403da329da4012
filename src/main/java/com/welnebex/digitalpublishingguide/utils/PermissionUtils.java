package com.welnebex.digitalpublishingguide.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The two runtime permissions asked before downloading an issue.
 */
public class PermissionUtils {

    private static final int DOWNLOAD_PERMISSIONS_REQUEST_CODE = 100;

    /**
     * Order matters: the results are read by index, READ first, WRITE second.
     */
    private static final String[] DOWNLOAD_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean checkDownloadPermissions(Context context) {
        for (String permission : DOWNLOAD_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks through the fragment, so the fragment's onRequestPermissionsResult gets both results.
     */
    public static void askForPermissions(Activity activity, Fragment fragment) {
        fragment.requestPermissions(DOWNLOAD_PERMISSIONS, DOWNLOAD_PERMISSIONS_REQUEST_CODE);
    }
}
