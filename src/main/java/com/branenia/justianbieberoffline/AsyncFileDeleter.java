/*
 * Deletes one or more paths in the AsyncTask background step and hands one combined result to an
 * optional callback; a null callback just drops the result.
 */
package com.branenia.justianbieberoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and tells the callback on the main thread whether
 * the file is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success. The non-short-circuit &= still tries
        // every path after a failed delete, but any single failure makes the result false.
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleted(success);
    }
}
