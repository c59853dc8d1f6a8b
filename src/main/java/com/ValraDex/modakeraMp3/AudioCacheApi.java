package com.ValraDex.modakeraMp3;

import android.app.PendingIntent;

/** What the screens and their list adapters call on AudioCacheService. */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    void setKeep(String fromUri, boolean b);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    /** The saved playback position of fromUri, -1 when unknown. */
    int getProgress(String fromUri);

    void setProgress(String fromUri, int position);

    CacheItem.CacheState getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheState status);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri, boolean autoplay);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void selectFile(String fileName);

    void loadAndMerge(String fileName);
}
