/*
 * Records one finished download in a cache file and saves it. It uses the registered map when
 * there is one, so everyone sharing that map sees the change and its listener fires. Otherwise it
 * loads the file, or starts an empty map when the file is missing, changes that copy and writes it
 * back.
 */
package com.ValraDex.modakeraMp3;

import android.content.Intent;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import java.io.File;

/**
 * SET_DOWNLOADED: records the download KEY -> PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or the file itself) and saves that file; SAVED or ERROR with the extras it was
 * started with. A saver of another file: it is started and runs in the foreground as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Each of the three setters notifies a registered map's listener only if its own field
            // changed.
            map.setFilePath(key, intent.getStringExtra("com.ValraDex.modakeraMp3.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(file);
        } catch (Exception ex) {
            result = "ERROR";
        }
        broadcast(this, "com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast." + result, intent);
    }
}
