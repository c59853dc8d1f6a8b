/*
 * Holds the mutable cache state of one file; being Serializable, the whole entry can be written
 * out and read back with its owning map.
 */
package com.ValraDex.modakeraMp3;

import java.io.Serializable;

/** One entry of an AudioCacheMap: the state of a remote file and its copy in the cache folder. */
public class CacheItem implements Serializable {

    /**
     * A fixed id lets saved entries be read back after class changes that keep the fields
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState status = CacheState.NONE;
    /** The file at fileName is downloaded and kept. */
    public boolean cached;
    /** The path of the local copy, "" until a download is started. */
    public String fileName = "";
    /** The saved playback position (ms). */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
