/*
 * Writes a registered cache map to the file of the same name in the app's private files, one
 * request at a time. It runs as a foreground service for its short life, so a service started from
 * the background can finish its write. broadcast() is shared with the loader and the updater: each
 * reports its outcome as a local broadcast that carries all the extras of the intent that started
 * it.
 */
package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Context;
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
        // started with startForegroundService, as AudioCacheUpdater is; the "audio_cache" channel is AudioCacheService's
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
        // Only a map that is already registered can be saved; an unregistered name takes the same
        // ERROR path as a failed write.
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "SAVED";
        try {
            if (map == null)
                throw new IOException(fileName + " is not registered");
            map.save(getFileStreamPath(fileName));
        } catch (IOException ex) {
            result = "ERROR";
        }
        broadcast(this, "com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast." + result, intent);
    }

    /** The local broadcast by which the cache's workers report: action, with the extras they were started with. */
    static void broadcast(final Context context, final String action, final Intent extras) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver tell which file or key the result belongs to.
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
