package com.velvino.lgumonaltumahina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome back on the main thread.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteFileCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
