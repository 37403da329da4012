/*
 * Clears the data an earlier install left behind: it keeps a username as the current user through
 * the repository, then empties two shared-preference files, deletes a folder of downloads under
 * external storage and drops two databases. clearOldData wraps this work in a Completable, so
 * nothing runs until a caller subscribes.
 */
package com.welnebex.digitalpublishingguide.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;

import io.reactivex.Completable;

import java.io.File;

public class OldVersionMigrator {

    private Context context;

    private RepositoryInterface repository;

    /**
     * Built once, when the class loads, from the external storage root.
     */
    private static final String downloadFolderPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.welnebex.digitalpublishingguide/files/";

    public OldVersionMigrator(Context context, RepositoryInterface repository) {
        this.context = context;
        this.repository = repository;
    }

    public Completable clearOldData() {
        // fromAction defers clearOldVersionData until subscription, and any exception it throws
        // ends the Completable with an error.
        return Completable.fromAction(this::clearOldVersionData);
    }

    private void clearOldVersionData() {
        // This must run before user_preferences is cleared, because it reads the username from
        // that file. If no username is stored, the customer already stored is kept, so a launch
        // that comes back after a failed migration migrates the same customer.
        saveOldCustomerId(context);
        clearSharedPreferences(context,"user_preferences");
        clearSharedPreferences(context,"ActivityMain");
        deleteFolderWithInsides(new File(downloadFolderPath));
        context.deleteDatabase("presspad.db");
        context.deleteDatabase("presspad");
    }

    private void saveOldCustomerId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        repository.saveUser(sharedPreferences.getString("username", repository.getCustomerId()));
    }

    private void clearSharedPreferences(Context context, String preferenceName) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit writes synchronously, so each file is empty before the next step starts.
        editor.commit();
    }

    /**
     * Deletes depth-first, emptying a directory before deleting it, because File.delete does not
     * remove a non-empty directory; a path that does not exist is left alone.
     */
    private void deleteFolderWithInsides(File path){
        if( path.exists() ) {
            if(path.isDirectory()) {
                File[] files = path.listFiles();
                for(File file : files) {
                    deleteFolderWithInsides(file);
                }
            }
            path.delete();
        }
    }
}
