/*
 * Runs File.delete on each given path in the background and reports one combined result on the
 * main thread.
 */
package com.dordevan.ahmad;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread, then tells its callback on the main thread
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(callback != null)
            callback.onResult(success);
    }
}
