/*
 * Runs a MediaMetadataRetriever in the background: the subclass sets its source, a TrackInfo is
 * built, and the retriever is released on every path. onPostExecute reports on the main thread,
 * and the failure field decides which listener method runs, not the result.
 */
package com.ValraDex.modakeraMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file (AssetInfoTask, HttpMetadataTask differ only in where the file is). */
public abstract class TrackInfoTask<Params> extends MetadataTask<Params, TrackInfo> {
    private final TrackInfoListener listener;
    /**
     * Written in the background and read in onPostExecute; it stays null on success.
     */
    private Exception failure;

    TrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

    @Override
    protected TrackInfo doInBackground(final Params... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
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
