/*
 * A read-only view of the download cache, keyed by remote URI, plus the listener type through
 * which status changes are pushed; AudioCacheMap calls StatusListener with the key and that key's
 * current state.
 */
package com.ValraDex.modakeraMp3;

/**
 * AudioCacheService as PodcastListAdapter reads it (isDownloaded, getStatus); the service marks getProgress and
 * getStatus as implementing it. The screens call the service itself.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    boolean isDownloaded(String fromUri);

    /** The saved playback position of fromUri, -1 when unknown. */
    int getProgress(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
