/*
 * Only the first path given to execute is used. doInBackground deletes it on a worker thread, and
 * onPostExecute hands the Boolean to the callback on the main thread, so the callback may touch
 * views.
 */
package com.mivorio.dev341420.app412749;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File f = new File(paths[0]);
        // A file that is already gone counts as deleted.
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
