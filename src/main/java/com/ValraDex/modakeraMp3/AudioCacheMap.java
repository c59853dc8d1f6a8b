/*
 * Keeps the per-URI download record (file path, downloaded flag, status, playback position) in an
 * insertion-ordered map, guarded by the instance's lock so several callers can share one instance.
 * Readers never add entries: getItem falls back to CacheItem.empty() for an unknown key. Writers
 * create the entry on first use through item() and call the status listener only when a value
 * really changes. save and load serialise only the map, using Java object streams, so listeners
 * are not stored and a loaded map starts with none.
 */
package com.ValraDex.modakeraMp3;

import android.net.Uri;
import android.os.Environment;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per remote URI (the key). Every change is reported to
 * statusListener; AudioCacheSaver and AudioCacheLoader write and read it whole.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared empty map with no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Not final, because load replaces it with the map read from the file.
     */
    private LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        items = new LinkedHashMap<>(size);
        this.deleteListener = deleteListener;
    }

    /** The other map's items replace those held under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks the other map too, so it cannot change while it is copied. The same CacheItem
        // objects then sit in both maps, so a later change made through either map shows in the
        // other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() rather than null, and nothing is added to the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    /** The folder the downloads go to. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "modakeraMp3").getPath();
    }

    /** A path in the cache folder named after the last segment of the URI. */
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = Integer.toHexString(fromUri.hashCode());
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = item(key);
        // path must not be null, since equals is called on it; an unchanged path sends no
        // notification.
        if (!path.equals(item.fileName)) {
            item.fileName = path;
            changed(key, item);
        }
    }

    /** The key whose local copy is at filePath, or "". */
    public synchronized String getKey(String filePath) {
        // A linear scan in insertion order; if two keys share a path, the first one found wins.
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
            if (entry.getValue().fileName.equals(filePath))
                return entry.getKey();
        return "";
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheState status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    /** The saved playback position, -1 for an unknown key. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // Unlike the other getters this does not fall back to an empty item, so a caller can spot
        // an unknown key by the -1.
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheState status) {
        // Two separate changes, so the listener may be called twice, once for each field that
        // differs.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void save(File file) throws IOException {
        // Only the items map is written; the listeners are not part of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(items);
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Unchecked cast: a file holding some other object type fails here with
            // ClassCastException, and the callers turn that into ERROR.
            map.items = (LinkedHashMap<String,CacheItem>) in.readObject();
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Creates and stores a fresh entry, so calling any setter with an unknown key adds that
        // key to the map.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Reports the entry's current status even when the change was to the path, the flag or the
        // progress.
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }
}
