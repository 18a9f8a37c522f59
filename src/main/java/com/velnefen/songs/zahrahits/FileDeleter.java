/*
 * Runs file deletions as an AsyncTask: doInBackground works off the main thread and onPostExecute
 * reports back on it.
 */
package com.velnefen.songs.zahrahits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback on the main thread
 * whether every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= always evaluates the right side, so every path is tried even after one fails.
            // With no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
