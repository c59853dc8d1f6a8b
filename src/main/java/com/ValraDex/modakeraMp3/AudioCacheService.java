/*
 * Keeps one current AudioCacheMap of audio entries keyed by source URI and tied to a named cache
 * file, and hands the real work to helper services: FileDownloader fetches files, AudioCacheSaver
 * and AudioCacheLoader write and read cache files, and AudioCacheUpdater records a download in a
 * cache file that is not current. Each helper reports back through local broadcasts, which four
 * inner receivers registered in onCreate catch. They update the map, the static filename-to-map
 * registry, the pending-download set and the foreground notification, then re-broadcast AudioCache
 * events to the app. Every status change stamps lastChangeMillis, and saveIfChanged writes the
 * current file when that stamp is later than lastSaveMillis. That happens when the last tracked
 * download ends, on destroy, and on requestSave. savingFileName and loadingFileName let one save
 * and one load per name run at a time and match results to requests.
 */
package com.ValraDex.modakeraMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService: service for caching/downloading audio files

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity argument handed to each AudioCacheMap this service constructs, both here and
     * through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the cache file that the current map belongs to; empty until selectFile or
     * selectCache sets it. SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, and
     * startDownload stamps it into the downloader intent so the downloader receiver can tell this
     * file's downloads from those of another file.
     */
    private String currentFileName = "";
    /**
     * Filename whose save is in flight, or empty when none is. startSaver will not start a second
     * save for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Filename whose load is in flight, or empty. loadFile skips a repeat request for this name,
     * and the cancel, not-found and error branches of the loader receiver act only when the result
     * names it.
     */
    private String loadingFileName;
    /**
     * A load that runs once the current save finishes: each saver outcome starts it and then
     * clears it. loadFile also clears it when it starts that same name directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Time the last confirmed save finished, set only on the saver's SAVED result for the name in
     * flight.
     */
    private long lastSaveMillis;
    /**
     * Time of the last change to the cache. It is stamped by every status change, a merge or a
     * plain load, and compared with lastSaveMillis in isChangedSinceSave.
     */
    private long lastChangeMillis;
    /**
     * URIs whose download this service started or saw begin. Kept null rather than empty, so each
     * removal site drops the set once its last URI leaves.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads shown in the foreground notification. showForegroundNotification raises
     * it and each end event for a tracked URI lowers it. When it reaches zero or below it is reset
     * to 0, the cache is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloadCount;

    /**
     * Static, so it outlives a single service instance within the process. It maps a cache
     * filename to its in-memory map, so selectCache can reuse a map already loaded or saved, and
     * the loader receiver looks up the loaded map here by name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every registration and every outgoing event goes through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional second receiver of status changes, called by statusListener after the STATUS_CHANGE
     * broadcast when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Given to each map this service creates or adopts. It turns the map's delete result into a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built at construction so the map exists before onCreate. onCreate replaces it only when it
     * is null or the shared EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached to the current map so each status change marks the cache as changed for the next
     * saveIfChanged. It then broadcasts STATUS_CHANGE with the enum name and the URI, and finally
     * calls the optional external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ValraDex.modakeraMp3.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.modakeraMp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the
        // AudioCacheApi methods on the service directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because each receiver below is registered through it and the status
        // listener sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The id must match the "audio_cache" id used
        // by getNotificationBuilder, or the download notification would have no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= 26) {
            final String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure a real map is current and carries statusListener before any command arrives,
        // so every status change is timestamped and broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // assign status change listener
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field, keeping one registration per receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.modakeraMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.modakeraMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.modakeraMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.modakeraMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name lets startSaver's equality test pass for the first
                // real filename.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first loadFile call for any name is not mistaken
                // for a repeat.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM only get the service running.
        // START_NOT_STICKY means the system does not recreate the service with these commands
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.START")) {
        } else if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
            // An empty or missing filename falls back to the current one; when both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.ONLY_IF_CHANGED", false);
            // requestSave sends ONLY_IF_CHANGED, so a save it asks for is skipped unless
            // lastChangeMillis is newer than lastSaveMillis.
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(fileName);
        } else if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
            // Passed on to the downloader so it comes back in the DOWNLOADED broadcast, where the
            // receivers fire it for autoplay.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ValraDex.modakeraMp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can touch the map while it is
        // being detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // auto save
        saveIfChanged();
        // remove listener
        if (cache != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // callbacks are cut to stop it calling back into the destroyed service.
            cache.statusListener = null;
            // remove delete listener
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. startDownload and the PROGRESS handler only change its content
        // text and progress bar before each build, and every build posts under the same
        // notification id.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. startForeground with the same id replaces the
        // shown notification rather than adding another.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Marks the cache clean. For example, with a change at 5000 ms and this save
                    // finishing at 6000 ms, isChangedSinceSave stays false until the next status
                    // change.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The current file is never merged into itself; loadAndMerge does not
                        // request it either.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // get the loaded items to be merged
                            AudioCacheMap loadedMap = getRegisteredCache(filename);
                            if (loadedMap != null) {
                                // assign delete and status listeners
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusListener;
                                    // merge with current map
                                    if (loadedMap != cache && cache != null)
                                        loadedMap.merge(cache);
                                    cache = loadedMap;
                                    // register
                                    registerCache(currentFileName, cache);
                                }
                                // delete file
                                File file = getFileStreamPath(filename);
                                String toPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(new String[] { toPath });
                                }
                                // mark removed
                                markNotFound(AudioCacheService.this, filename);
                                // unregister
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null)
                                        cacheRegistry.remove(filename);
                                }
                                // Forces the merged map to count as changed, so the next
                                // saveIfChanged writes it under the current name.
                                lastChangeMillis = System.currentTimeMillis();
                                // broadcast load
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load whose name is no longer current is dropped. selectCache
                        // then looks up the registered map for this name and merges the in-memory
                        // entries into it when it is a different object.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeMillis = System.currentTimeMillis();
                            // broadcast load
                            broadcastLoaded(filename);
                            // loadingFileName is cleared only in this current-name branch; a plain
                            // load that finishes after the file was switched leaves it set.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                // mark notfound, no error
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only remembered, so that name is not asked for
                // again. In plain mode it becomes a generic error broadcast when it matches the
                // load in flight.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the plain load in flight
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.PATH");
                    // autoplay flag
                    boolean autoplay = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // get autoplay pending intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled autoplay target is skipped without an error; the
                            // download result is still handled below.
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException ex) { }
                        }
                    }
                    // A tracked key is removed from the pending set and counted down, and the last
                    // one triggers the save and ends foreground mode. An untracked key is only
                    // broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        // auto save
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, toPath);
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.AUDIO_CACHE_FILENAME");
            boolean currentDownload = (filename != null && filename.equals(currentFileName));
            if ("com.ValraDex.modakeraMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.TO_PATH");
                        // set downloading status in common map
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Tracking the URI here lets later end events count it down, even for
                        // downloads this instance did not start.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.ValraDex.modakeraMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.TO_PATH");
                        // set been downloaded in common cache
                        cache.setDownloaded(fromUri, true);
                        // set downloaded status in common cache
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);
                        // autoplay flag
                        boolean autoplay = intent.getBooleanExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // get autoplay pending intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException ex) { }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads; removing it
                        // first would make isPendingDownload false, and the active count would
                        // never drop for this download.
                        boolean auto = (currentDownload || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // auto save
                        if (auto) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is forwarded to AudioCacheUpdater
                    // as SET_DOWNLOADED. It carries all the original extras plus the filename, key
                    // and path, and it also runs when the current map holds the URI too. The
                    // updater's result comes back through AudioCacheUpdaterReceiver.
                    if (!currentDownload) {
                        // let the updater record the download in the other cache file
                        String key = fromUri;
                        String toPath = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.TO_PATH");
                        // Needs a non-empty filename, key and path; if any is missing, the other
                        // file is not updated.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ValraDex.modakeraMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ValraDex.modakeraMp3.extra.KEY", key);
                            updaterIntent.putExtra("com.ValraDex.modakeraMp3.extra.PATH", toPath);
                            // ContextCompat picks startForegroundService on API 26 and later, and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.ValraDex.modakeraMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownload || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ValraDex.modakeraMp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ValraDex.modakeraMp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.TO_PATH");
                        // Shows only the last path segment. For example,
                        // "/data/files/audio/song.mp3" gives index 16, and the text becomes
                        // "song.mp3". A path with neither separator is shown whole, and a null
                        // path shows empty text.
                        String filePath = "";
                        if (toPath != null) {
                            filePath = toPath;
                            int index = filePath.lastIndexOf('/');
                            if (index < 0)
                                index = filePath.lastIndexOf('\\');
                            if (index >= 0) {
                                index++;
                                filePath = filePath.substring(index);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(filePath);
                        // Both byte counts are cast to int for the progress bar, and the
                        // notification is reposted under the same id as the foreground one, so it
                        // updates in place.
                        builder.setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.ValraDex.modakeraMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownload || cache.hasItem(fromUri)) {
                        // set cancelled status in common map
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                        boolean auto = (currentDownload || isPendingDownload(fromUri));
                        if (auto) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ValraDex.modakeraMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownload || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheState.ERROR);
                        // error message
                        String error = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded with the URI when it has one;
                        // otherwise a generic ERROR with an empty FILE extra is sent.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else
                            broadcastError();
                        boolean auto = (currentDownload || isPendingDownload(fromUri));
                        // auto save
                        if (auto) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This accessor and those below delegate to the current map. After onDestroy has nulled it
     * they return neutral values: false, CacheItem.empty(), an empty string, -1 or NONE, and the
     * setters do nothing.
     */
    public final boolean hasItem(String fromUri) {
        boolean b = false;
        if (cache != null)
            b = cache.hasItem(fromUri);
        return b;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean b = false;
        if (cache != null)
            b = cache.isDownloaded(fromUri);
        return b;
    }

    /**
     * Keeping a file is stored as the map's downloaded flag; there is no separate keep flag.
     */
    public final void setKeep(String fromUri, boolean keep) {
        if (cache != null)
            cache.setDownloaded(fromUri, keep);
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        else
            return "";
    }

    @Override
    public final int getProgress(String fromUri) {
        // -1 stands for no progress when there is no current map.
        if (cache != null)
            return cache.getProgress(fromUri);
        else
            return -1;
    }

    public final void setProgressWithStatus(String fromUri, int percent, CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, percent, status);
    }

    public final void setProgress(String fromUri, int percent) {
        if (cache != null)
            cache.setProgress(fromUri, percent);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        else
            return CacheState.NONE;
    }

    public final String getKey(String filepath) {
        if (cache != null)
            return cache.getKey(filepath);
        else
            return "";
    }

    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true once a delete has been attempted for an entry marked downloaded, before the
        // asynchronous result arrives. It returns false with no map, an empty URI, no connection
        // as reported by ConnectivityChecker, or an entry not marked downloaded.
        boolean flag = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isDownloaded(fromUri)) {
                    flag = true;
                    // get file path
                    final String toPath = cache.getFilePath(fromUri);
                    // An empty stored path still returns true, but nothing is deleted or changed.
                    if (toPath != null && toPath.length() > 0) {
                        // delete file
                        File file = new File(toPath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // This callback reads the cache field when the delete
                                    // completes, so it updates whichever map is current at that
                                    // time; after onDestroy there is none, and the screens' sync
                                    // drops the flag of a file that is gone.
                                    if (success) {
                                        if (cache != null) {
                                            // clear downloaded flag in common cache
                                            cache.setDownloaded(fromUri, false);
                                            // set ready status in common cache
                                            cache.setStatus(fromUri, CacheState.READY);
                                        }
                                        // The DELETED broadcast is sent even when no map is
                                        // current at completion.
                                        broadcastDeleted(fromUri, toPath);
                                    } else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            });
                            task.execute(new String[] { toPath });
                        } else {
                            // clear downloaded flag in common cache
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);
                        }
                    }
                }
            }
        }
        return flag;
    }

    public final void loadAndMerge(String filename) {
        // Skips an empty name, a name already marked as not found, and the current file. The
        // loader answers with MERGE_AND_DELETE set, which sends the result to the merge branch of
        // the loader receiver.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
                intent.putExtra("com.ValraDex.modakeraMp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void selectFile(String fileName) {
        // Reselecting the current name does nothing. When a name is already current, switching
        // first saves and registers the current map under its old name and then selects the new
        // one without merging, so each file keeps only its own entries.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                // no current file yet: keep the current items in the selected map
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(fileName, false);
        }
    }

    public final boolean downloadFile(String fromUri, boolean autoplay) {
        // Convenience form: no overwrite and no autoplay pending intent.
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * A URI already pending returns true and shows nothing new. A started download shows the
     * foreground notification and raises activeDownloadCount; a file already cached, an empty URI
     * or no connection start none.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean flag = false;
        // A repeat request for a URI already in flight returns at once, so it starts no second
        // downloader and does not count another active download.
        if (isPendingDownload(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean imported = false;
            // The shortcut needs both the downloaded flag and the file on disk. With the flag set
            // but the file gone, it falls through to a fresh download.
            if (!overwrite) {
                if (cache.isDownloaded(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        imported = true;
                        flag = true;
                        cache.setStatus(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                    }
                }
            }
            if (!imported) {
                if (ConnectivityChecker.isConnected()) {
                    // set queued status in common map
                    cache.setStatus(fromUri, CacheState.QUEUED);
                    File dir = new File(cache.getDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // checked.
                    dir.mkdirs();
                    // assign local path
                    String toPath = cache.createFilePath(fromUri);
                    // set local file path
                    cache.setFilePath(fromUri, toPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", autoplay);
                    // Stamping the current filename lets the receiver route the result to
                    // AudioCacheUpdater if the user switches files before the download finishes.
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always gets OVERWRITE false; the overwrite argument here only
                    // skips the already-cached shortcut above.
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    // text/html is sent as the one unacceptable MIME type in the list given to the
                    // downloader.
                    intent.putStringArrayListExtra("com.ValraDex.modakeraMp3.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(intent);
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText("");
                    // Shown with empty text; PROGRESS events fill in the file name and the bar.
                    // This call raises activeDownloadCount, which the end events later lower.
                    showForegroundNotification(builder.build());
                    addPendingDownload(fromUri);
                    flag = true;
                }
            }
        }
        return flag;
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getStatus(fromUri);
            // Only queued or running downloads get a CANCEL request. The status and active count
            // change later, when the downloader's CANCELLED broadcast arrives.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.modakeraMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.ValraDex.modakeraMp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.modakeraMp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    private void saveFile(String filename) {
        // Always saves the current map, whatever name is given; startSaver decides whether a save
        // actually starts.
        startSaver(filename, cache);
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // loadingFileName is set before the loader starts, so its result can be matched. A
            // second request for the same name while it is in flight is dropped.
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    private void saveCurrent() {
        // Registered here as well as in startSaver, because startSaver skips registration while a
        // save of the same name is already in flight; selectCache must still find this map later.
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }

    private void saveIfChanged() {
        // Saves under the current name only if something changed after the last confirmed save.
        if (isChangedSinceSave()) {
            saveFile(currentFileName);
        }
    }

    private void addPendingDownload(String fromUri) {
	// Created on first use and dropped again when it empties; as a set it ignores a URI added
	// twice.
	if (pendingDownloads == null)
	    pendingDownloads = new ArraySet<>();
	pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
	boolean b = false;
	// Null-safe: a null URI or no pending set counts as not pending.
	if (pendingDownloads != null && fromUri != null)
	    b = pendingDownloads.contains(fromUri);
	return b;
    }

    private void selectCache(String filename, boolean bMerge) {
        // With no registered map for the name, a fresh empty map is registered right away and
        // filled by an asynchronous load, and bMerge has no effect. With a registered map, it is
        // adopted, optionally after merging the current entries into it. currentFileName is
        // updated before the loader's broadcast can arrive, so the loader receiver sees this name
        // as current.
        AudioCacheMap map = getRegisteredCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // assign status change listener
            cache.statusListener = statusListener;
            // register
            registerCache(filename, cache);
            // load from file
            loadFile(filename);
        } else {
            // assign delete listener
            map.deleteListener = deleteListener;
            // assign status change listener
            map.statusListener = statusListener;
            // merge with current map
            if (bMerge && cache != null && map != cache)
                map.merge(cache);
            // set current cache map
            cache = map;
        }
        currentFileName = filename;
    }

    public static void registerCache(String filename, AudioCacheMap map) {
        // Empty or null names are ignored. A null map removes the entry, which is needed because
        // ConcurrentHashMap rejects null values.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(filename, map);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String filename) {
        AudioCacheMap map = null;
        // Returns null for an empty name or one that has never been registered.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null)
                map = cacheRegistry.get(filename);
        }
        return map;
    }

    static void requestSave(Context context, AudioCacheService service) {
        // A bound instance saves directly. Otherwise a SAVE_CACHE command with ONLY_IF_CHANGED and
        // no filename is sent, which falls back to that instance's current file; in a newly
        // created service both names are empty and no save starts.
        if (service != null) {
            // save shared cache if any changes
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ValraDex.modakeraMp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // This helper and those below each send one local broadcast with the DEFAULT category that
        // the app's receivers filter on.
        Intent intent = new Intent();
        // Sent instead of DOWNLOADED when a cached file already exists, and it starts no
        // notification or pending entry.
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Uses the same ERROR action as broadcastErrorMessage but with an empty FILE extra and no
        // message, so receivers tell the two apart by the message extra.
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used for both save and load cancellations, with the cache filename rather than a URI in
        // its extra.
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     * For example, change at 1000 and save at 1000 gives false, while change at 1001 gives true.
     */
    private boolean isChangedSinceSave() { return (lastChangeMillis > lastSaveMillis); }

    private static void markNotFound(Context context, String fileName) {
        // Stored as "notfound_" plus the name in the "AudioCacheService" preferences file; apply
        // writes asynchronously. Nothing here clears the flag, so loadAndMerge skips a marked name
        // from then on.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    private static boolean isMarkedNotFound(Context context, String fileName) {
        // Returns false for an empty name or one that was never marked.
        boolean notfound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null)
                notfound = pref.getBoolean("notfound_" + fileName, false);
        }
        return notfound;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // The saver intent carries only the filename, so the map is registered under that name
        // before the saver starts. A second save of the same name while one is in flight is
        // skipped, and changes made meanwhile wait for a later save once SAVED clears
        // savingFileName.
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // register
                    registerCache(filename, map);
                    // pass filename
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.FILENAME", filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

}
