/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. Every phase change goes
 * through setStatus, which keeps the value in a field and also commits it to private shared
 * preferences, so the static helpers can query the phase from any context. A playlist that loads
 * or expands successfully is kept in a static field that later EXPAND and SAVE requests read, so
 * expanding needs an earlier successful load. A cancel request is handled in onStartCommand on the
 * main thread, where it sets flags that the worker checks after loading or expanding.
 */
package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28934_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name below is built from this prefix, and getActionPrefix hands it
     * out to other code.
     */
    private static final String ACTION_PREFIX = "com.ValraDex.modakeraMp3.Podcast28934.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a different prefix from the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ValraDex.modakeraMp3.PlaylistManager.";

    /**
     * These extra keys are public so that code outside the service can build request intents and
     * read broadcast results.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The status is stored under PREF_KEY_STATUS as the enum constant's name, which readStatus
     * converts back with valueOf.
     */
    private static final String PREFS_NAME = "com.ValraDex.modakeraMp3.Podcast28934.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * the next EXPAND or SAVE intent can read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Only onStartCommand sets this flag, and nothing here clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast28934_PlaylistManager() {
        super("Podcast28934_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist accept a saved playlist of any age; without
     * the extra, onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent i = new Intent(Podcast28934_PlaylistManager.ACTION_LOAD, null, context, Podcast28934_PlaylistManager.class);
        i.putExtra(Podcast28934_PlaylistManager.EXTRA_FILENAME, file);
        i.putExtra(Podcast28934_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null and sets a status on a stale, missing or unreadable file. If the file reports
     * failure or cancellation without throwing, it also returns null but leaves the status at
     * LOADING. For example, with maxAge 86400000 and a timestamp taken 90000000 ms before now,
     * diff is larger than maxAge, so the result is STALE.
     */
    private Playlist loadPlaylist(final String file, final long maxAge) {
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Captured before loadFromFile() so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                playlistFile.loadFromFile(this, file);
                if (!playlistFile.hasFailed() && !playlistFile.isCancelled()) {
                    final long diff = now - playlistFile.timestamp;

                    // The maxAge of zero means the available playlist is always OK
                    if (maxAge > 0L) {
                        // A negative diff means the saved timestamp lies in the future, and that
                        // case is treated as stale as well.
                        if (diff < 0L || diff > maxAge) {
                            // We've been sleeping for so long that the playlist is potentially out of date
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    pl = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the AudioService
                    AudioService.notifyPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and Java would reject the later catch as
                // unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Gives UNKNOWN when the key has never been written. Because valueOf throws
     * IllegalArgumentException, the stored string must be a constant name of PlaylistStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replacing the static playlist changes what the next EXPAND or SAVE intent works on.
     */
    static void setLoadedPlaylist(final Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty file name skips the save and leads to ERROR_SAVING with
     * an error broadcast. On success, the early return skips that error path.
     */
    private void savePlaylist(final Playlist pl, final String fileName) {
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(pl);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Without this return, a successful save would fall through and be reported as
                    // ERROR_SAVING.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change has to go through this method so that the field and the stored
     * preference stay the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns already
     * sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name as the failure reason, which is why each
     * caller sets the status first. A null file name or playlist id is left out of the extras.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The three status checks below read the stored preference rather than the field, so they
     * report the last committed phase even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Podcast28934_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Podcast28934_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Podcast28934_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers depend on this manager, which is ready before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading or saving
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Is the file passed?
                if (fileName != null && !"".equals(fileName)) {

                    // Load the playlist
                    final Playlist pl = loadPlaylist(fileName, maxAgeMillis);

                    // If we've been cancelled we don't want to broadcast their details
                    if (!cancelled && (playlistFile == null || !(playlistFile.isCancelled())) && (expander == null || !(expander.isCancelled()))) {
                        if (pl != null) {
                            if (pl != null) {
                                // Broadcast the loaded info
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so a receiver can
                                // read the playlist through getLoadedPlaylist.
                                loadedPlaylist = pl;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, for example STALE or NOT_FOUND, or
                            // LOADING when the file failed without throwing.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Whoops - cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of the expansion uses the same source
                // playlist.
                final Playlist source = loadedPlaylist;
                if (source != null) {
                    final String playlistId = source.playlistId;

                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id it cannot find,
                    // and 0 is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty file name turns saving off here. A null name still lets the
                    // extra request a save, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPl = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.playlistId);
                    } else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and title from the source and copies its
                            // folder, extra and modes. build() then returns a playlist that
                            // includes the tracks from the resource arrays.
                            expander = new Playlist.PlaylistExpander(source.playlistId, source.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = source.folder;
                                expander.extra = source.extra;
                                expander.creationMode = source.creationMode;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.detailActivityClassName = source.detailActivityClassName;
                                expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The check runs after build() because onStartCommand can cancel the expander
                    // while the tracks are being added.
                    if (expander != null && expander.isCancelled()) {  // We might be cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.notifyPlaylistExpanded(expandedPl);

                            // Broadcast the expanded playlist
                            if (expandedPl != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so later SAVE or EXPAND intents work on it.
                                loadedPlaylist = expandedPl;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPl.playlistId);
                                broadcastManager.sendBroadcast(i);
                            }

                            if (save) {
                                // Saving runs after the expanded broadcast, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPl, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expansion or setLoadedPlaylist left. If
                // there is none, savePlaylist reports ERROR_SAVING.
                final Playlist source = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(source, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do - onStartCommand handles this
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * while the worker is still busy with an earlier intent. The cancel intent is still passed to
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handle the cancel command immediately
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the service to stop once the intents already queued have been
                // handled, and onDestroy then cancels any file operation or expansion that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
