/*
 * Runs file deletions on an AsyncTask worker and passes one combined success flag to a callback on
 * the main thread.
 */
package com.mivorio.dev391844.app461738;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports the outcome back on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Succeeds when none of the files is left, including files that were already gone. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= keeps going after a failure, so every path is tried and a single failure
            // makes the whole result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
