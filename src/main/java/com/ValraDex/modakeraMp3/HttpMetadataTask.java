/*
 * Lets TrackInfoTask read the tags of a remote file by pointing the retriever at the URL with no
 * extra request headers.
 */
package com.ValraDex.modakeraMp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file: execute(url). */
public class HttpMetadataTask extends TrackInfoTask<String> {

    public HttpMetadataTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
