package com.dormeria.djnarutobluebird2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every
 * one of them is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean isSuccess);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
