/*
 * execute(paths) runs doInBackground on a worker thread, and its combined result reaches the
 * callback through onPostExecute on the main thread.
 */
package com.valmetro.edsheeransongstophits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        // With no paths the result stays true.
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
