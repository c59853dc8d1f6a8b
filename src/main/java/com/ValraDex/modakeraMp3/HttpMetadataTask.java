package com.ValraDex.modakeraMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file: execute(url). */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private Exception failure;

    public HttpMetadataTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            failure = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (failure != null)
            listener.onTaskFailed(failure);
        else
            listener.onInfoLoaded(info);
    }
}
