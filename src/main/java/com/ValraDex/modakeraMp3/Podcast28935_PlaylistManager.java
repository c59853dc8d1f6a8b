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

/**
 * <p>Manages the loading, expanding and saving of a {@link com.ValraDex.modakeraMp3.Playlist}, all
 * in background via an {@link android.app.IntentService}.</p>
 */
public class Podcast28935_PlaylistManager extends IntentService {

    /** The currently loaded playlist. */
    private static Playlist loadedPlaylist;

    /** Local broadcast manager is used signaling state changes. */
    private LocalBroadcastManager broadcaster;
    /** Current status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Reader/Writer used by this service. */
    private volatile Playlist.PlaylistFile playlistStore;
    /** Expander used by this service. */
    private volatile Playlist.PlaylistExpander expander;

    /** Manager has been instructed to stop all operations and self terminate. */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread; every intent is handled there one at a
     * time, in arrival order.
     */
    public Podcast28935_PlaylistManager() {
        super("Podcast28935_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be busy. A running save is left to finish
     * so the file is not cut short; a pending or running load is cancelled through the store's
     * state, and an expansion is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        /* Stop loading and expanding. */
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread. Each action sets its status first, so readStatus reports
     * the work as in progress, and then ends with at least one broadcast, except CANCEL, which
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra limits the age to DEFAULT_VALID_PERIOD_MILLISECS; 0 turns the age
            // check off, as createLoadIntent requests.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_VALID_PERIOD_MILLISECS);

            // A null or empty name fails before any store is created; when the name is null the
            // error broadcast carries no file name extra.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            /* Try to load the playlist. */
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            /* Probably cancelled. */
            if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) {
                // Cancellation takes precedence over any result: a playlist read before the cancel
                // arrived is reported as CANCELLED_LOADING and is not published as loaded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else {
                if (playlist != null)
                    broadcastLoaded(fileName, playlist);
                else {
                    // No playlist and no cancel: status is STALE, NOT_FOUND or ERROR_LOADING as
                    // set by loadPlaylist, or still LOADING when the store failed without an
                    // exception. It is sent so receivers can tell these cases apart.
                    final Intent bc = new Intent();
                    bc.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra(EXTRA_STATUS, status.name());
                    bc.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(bc);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            /* Find out if we have a loadedPlaylist to expand. */
            final Playlist loadedPlaylist = getLoadedPlaylist();

            // Expanding needs a playlist that was already published by a load, an earlier
            // expansion or setLoadedPlaylist.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            /* We have a valid Playlist object. */
            final String playlistId = loadedPlaylist.playlistId;

            // All four ids must name string-array resources. The default 0 is not a valid id, so
            // getStringArray would throw Resources.NotFoundException out of onHandleIntent.
            final int strArrayResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int strArrayResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int strArrayResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int strArrayResIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name still sets this flag; savePlaylist then rejects it and reports
            // ERROR_SAVING. Only the empty string turns saving off.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            // Single-pass loop: break skips the remaining steps and leaves playlist null, which is
            // reported below.
            do {
                /* Cancelled */
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.playlistId);
                    break;
                }

                if (loadedPlaylist == null)
                    break;

                final Resources res = getResources();
                if (res == null)
                    break;

                expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.title);
                if (expander == null)
                    break;

                final String[] files = res.getStringArray(strArrayResIdFiles);
                final String[] titles = res.getStringArray(strArrayResIdTitles);
                final String[] descriptions = res.getStringArray(strArrayResIdDescriptions);
                final String[] types = res.getStringArray(strArrayResIdTypes);

                /* Carry the settings of the currently loaded Playlist over. */
                expander.creationMode = loadedPlaylist.creationMode;
                expander.shuffleMode = loadedPlaylist.shuffleMode;
                expander.repeatMode = loadedPlaylist.repeatMode;
                expander.detailActivityClassName = loadedPlaylist.detailActivityClassName;

                // The result is held locally; the static loadedPlaylist changes only when
                // broadcastExpanded runs.
                playlist = expander.addTracks(files, titles, descriptions, types).build();

            } while (false);

            /* Probably cancelled. */
            if (expander != null && expander.isCancelled()) {
                // Checked before the null result, so a cancelled expansion is reported as
                // cancelled and not as an error.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist == null)	{
                /* An error occurred. */
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.notifyPlaylistExpanded(playlist);

                if (playlist != null)
                    broadcastExpanded(playlist);

                // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static loaded playlist. If none is loaded, or the name is null or empty,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancellation is handled in onStartCommand. */
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super and
     * later reaches onHandleIntent. The cancelled flag is never cleared for this service instance.
     */
    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Try to read the playlist referenced by {@code filename} from internal storage.
     * @param filename The name of the file containing the playlist to read from.
     * @param validPeriodMillis The maximum age of the stored playlist, or 0 for no limit.
     * @return A new {@link com.ValraDex.modakeraMp3.Playlist} object on successful read operation or null.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long validPeriodMillis) {
        Playlist playlist = null;

        // Single-pass loop: each break returns null with the status already set, or still at
        // LOADING.
        do {
            playlistStore = new Playlist.PlaylistFile();
            if (playlistStore == null)
                break;

            try {
                // Taken before the read, so time spent reading does not add to the age.
                final long now = System.currentTimeMillis();

                playlistStore.loadFromFile(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    break;

                /* Too old? */
                final long age = now - playlistStore.timestamp;
                // A negative age means the stored timestamp lies in the future and is treated as
                // stale. With a 1000 ms limit, a timestamp 1500 ms old or 10 ms ahead gives STALE.
                // A limit of 0 or less skips the check.
                if (  validPeriodMillis > 0 &&
                        (  age < 0 ||
                                age > validPeriodMillis )
                        ) {
                    setStatus(PlaylistStatus.STALE);
                    break;
                }

                playlist = playlistStore.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before PLAYLIST_LOADED is broadcast. This also happens when
                // a later cancel makes the caller drop the playlist.
                AudioService.notifyPlaylistLoaded(playlist);

            } catch (final FileNotFoundException e) {
                // A missing file gets its own status instead of ERROR_LOADING and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } while (false);

        return playlist;
    }

    /**
     * Write the {@code playlist} to internal storage.
     * @param playlist The playlist object to write.
     * @param filename The name of the file used for saving the playlist.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        // Single-pass loop: break falls through to the error status and broadcast; success returns
        // before reaching them.
        do {
            if (playlist == null || filename == null || "".equals(filename))
                break;

            setStatus(PlaylistStatus.SAVING);

            // Replaces the store field, so a cancel or onDestroy during the write acts on this
            // writer.
            this.playlistStore = new Playlist.PlaylistFile(playlist);
            if (this.playlistStore == null)
                return;

            try {
                this.playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
                break;
            }

        } while (false);

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast a {@code PLAYLIST_EXPANDED} intent.
     * @param playlist The playlist that has been expanded.
     */
    private void broadcastExpanded (final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The field is set just before the broadcast, so receivers that call getLoadedPlaylist see
        // the expanded playlist.
        loadedPlaylist = playlist;

        intent.putExtra(com.ValraDex.modakeraMp3.Podcast28935_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a {@code PLAYLIST_LOADED} intent.
     * @param filename The name of the file owning the playlist that has been loaded.
     * @param playlist The playlist that has been loaded.
     */
    private void broadcastLoaded (final String filename,
                                  final Playlist playlist) {
        if (playlist == null)
            return;

        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Publishing here means only a successful, uncancelled load replaces the current playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a {@code PLAYLIST_SAVED} intent.
     * @param filename The name of the file owning the playlist that has been saved.
     */
    private void broadcastPlaylistSaved (final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast an error intent.
     * @param filename The name of the file owning the playlist that generated the error or null.
     * @param playlistId The id of the playlist that generated the error or null.
     */
    private void broadcastError (final String filename,
                                 final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and in what way.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save the current status of this service for external reference via {@link #readStatus(android.content.ContextWrapper)}.
     * @param status The current status of this service.
     */
    private void setStatus (final PlaylistStatus status) {
        // The field is what later broadcasts report. The stored copy is what readStatus returns to
        // other components.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Get the currently loaded {@link com.ValraDex.modakeraMp3.Playlist}.
     * @return The currently loaded {@link com.ValraDex.modakeraMp3.Playlist} or null.
     */
    static Playlist getLoadedPlaylist () {
        // The field is static, so the playlist outlives this service instance and is shared with
        // every caller in the process.
        return loadedPlaylist;
    }

    /**
     * Set the {@link com.ValraDex.modakeraMp3.Playlist}, making it the current playlist.
     * @param playlist A {@link com.ValraDex.modakeraMp3.Playlist} to set as new current playlist.
     */
    static void setLoadedPlaylist (final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Check if this service is expanding a playlist.
     * @param contextWrapper The {@link android.content.ContextWrapper} requesting the operation.
     * @return True if expanding, otherwise false.
     */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if this service is loading or expanding a playlist.
     * @param contextWrapper The {@link android.content.ContextWrapper} requesting the operation.
     * @return True if loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if this service is saving or expanding a playlist.
     * @param contextWrapper The {@link android.content.ContextWrapper} requesting the operation.
     * @return True if saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the current status of this service.
     * @param key The key to use for saving status.
     * @param status The current status to save.
     */
    private void saveStatus (final String key, final PlaylistStatus status) {
        // The file name must match readStatus. commit() writes before returning, so the status is
        // stored before the next step runs.
        final SharedPreferences prefs = getSharedPreferences("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Retrieve the last known status of this service.
     * @param context The {@link android.content.ContextWrapper} requesting the operation.
     * @return The last known status of this service or {@code PlaylistStatus.UNKNOWN}.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
        final PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

        // Same file as saveStatus. valueOf throws IllegalArgumentException if the stored text is
        // not a PlaylistStatus name, so renaming a constant breaks statuses that are already
        // stored.
        final SharedPreferences prefs = context.getSharedPreferences("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        else
            return retStatus;
    }

    /**
     * Create an {@link android.content.Intent} to instruct this service to load a playlist.
     * @param context The {@link android.content.Context} requesting the operation.
     * @param filename The name of the file to asynchronously load a playlist from.
     * @return An {@link android.content.Intent} to instruct this service to load a playlist.
     */
    static Intent createLoadIntent (final Context context,
                                    final String filename) {
        // A max age of 0 turns the staleness check off, so this load accepts a stored playlist of
        // any age.
        return new Intent(ACTION_LOAD, null, context, com.ValraDex.modakeraMp3.Podcast28935_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * This is the prefix of the ACTION_ constants; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix () {
        return "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.";
    }
    public static final String ACTION_LOAD = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ValraDex.modakeraMp3.PlaylistManager.extra.STATUS";
    /**
     * A key inside the status preferences file, not an intent extra.
     */
    private static final String STATUS = "STATUS";
    static final String EXTRA_FILENAME = "com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.modakeraMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent from an intent, this defaults to DEFAULT_VALID_PERIOD_MILLISECS: 86,400,000 ms,
     * which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.modakeraMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The time in milliseconds which has to elapse before a stored playlist object is considered obsolete. */
    public static final long DEFAULT_VALID_PERIOD_MILLISECS = 86400000L;
}
