/*
 * Loads one cache file from the app's private files on the service's single worker thread and
 * makes the map available through AudioCacheService.registerCache. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries every extra of the
 * start intent, so the receiver can tell which file it is about.
 */
package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads the map saved in FILENAME and registers it under that name; LOADED, FILE_NOT_FOUND or
 * ERROR, with the extras it was started with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                // Any failure is reported as ERROR, whether in reading or in the cast, not only an
                // IOException; in that case nothing is registered.
                AudioCacheService.registerCache(fileName, AudioCacheMap.load(file));
            } catch (Exception ex) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast." + result, intent);
    }
}
