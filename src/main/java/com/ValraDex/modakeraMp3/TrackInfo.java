/*
 * Copies three tags out of a MediaMetadataRetriever once, so they stay usable after the retriever
 * is released.
 */
package com.ValraDex.modakeraMp3;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a missing tag is null. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever that has its data source set. */
    TrackInfo(final MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
