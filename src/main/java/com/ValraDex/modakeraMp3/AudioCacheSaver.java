package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under FILENAME to that file of the app's files; SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "SAVED";
        try {
            if (map == null)
                throw new IOException(fileName + " is not registered");
            map.save(getFileStreamPath(fileName));
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
