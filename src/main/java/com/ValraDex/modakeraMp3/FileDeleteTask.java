/*
 * Deletes the given paths on AsyncTask's worker thread and reports one combined result to the
 * listener on the main thread.
 */
package com.ValraDex.modakeraMp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the UI thread; the listener hears whether every one of them went. */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {

    public interface FileDeleteListener {
        void onComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
    }
}
