package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import java.io.File;

/**
 * SET_DOWNLOADED: records the download KEY -> PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or the file itself) and saves that file; SAVED or ERROR with the extras it was
 * started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService; the "audio_cache" channel is AudioCacheService's
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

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
            map.setFilePath(key, intent.getStringExtra("com.ValraDex.modakeraMp3.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(file);
        } catch (Exception ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
