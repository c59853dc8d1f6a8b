/*
 * Feeds asset files into TrackInfoTask. The retriever reads only the byte range given by the
 * descriptor's offset and length, because an asset can sit inside the packaged archive rather than
 * in a file of its own.
 */
package com.ValraDex.modakeraMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file bundled in the app's assets: execute(getAssets().openFd(path)). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
