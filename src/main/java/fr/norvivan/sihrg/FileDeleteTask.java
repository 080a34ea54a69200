/*
 * Deletes the paths in AsyncTask's background step and passes one combined result to an optional
 * callback in onPostExecute. A failed delete makes the result false, but the loop keeps going, so
 * every other path is still tried.
 */
package fr.norvivan.sihrg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no callback, the deletions still happen and the result is dropped.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
