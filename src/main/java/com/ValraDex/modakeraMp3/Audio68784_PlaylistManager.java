/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker thread,
 * and reports each outcome through app-local broadcasts. Every step records its progress with
 * updateStatus, which sets an in-memory field and a "STATUS" string in private shared preferences;
 * the static is* helpers read those preferences, so any component can check progress without a
 * reference to the service. A successful load or expansion stores its result in the static
 * currentPlaylist, which later expand and save requests read, so those requests need an earlier
 * load or a call to setCurrentPlaylist. Cancel requests are handled at once in onStartCommand,
 * which marks the running file or expansion task cancelled through volatile fields that the worker
 * thread checks.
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

/**
 * Because IntentService handles one intent at a time on a single worker thread, load, expand and
 * save requests run one after another and never overlap. Only a cancel request is acted on before
 * its turn in the queue.
 */
public class Audio68784_PlaylistManager extends IntentService {

    // IntentService can perform e.g. ACTION_LOAD, ACTION_SAVE or ACTION_EXPAND in a separate worker thread
    private static final String ACTION_LOAD   = "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.EXPAND";
    /* cancel is used by app to request PlaylistManager to cancel a load or expansion  */
    private static final String ACTION_CANCEL = "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file that holds the single "STATUS" key; writeStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager";

    /**
     * Keys for intent extras, used both in incoming requests and in outgoing broadcasts;
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are also read by broadcast receivers.
     */
    private static final String EXTRA_FILENAME = "com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.modakeraMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ValraDex.modakeraMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras carry string-array resource ids that the expand branch turns into
     * parallel arrays of track data.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.modakeraMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.modakeraMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /* cancel is used to cancel loading and expanding */
    private volatile boolean cancelled;
    /* use task objects to do actual loading of playlists */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Holds the file task of the latest load or save, so that onStartCommand and onDestroy, which
     * run on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile fileWorker;
    
    /* Local broadcast manager can send intents that only this app can use */
    private LocalBroadcastManager localBroadcaster;  
    /**
     * Static, so the playlist outlives any one service instance and is shared by every later
     * expand or save request.
     */
    private static Playlist currentPlaylist;

    
    public Audio68784_PlaylistManager() {
        super("Audio68784_PlaylistManager");  // name used for the worker thread
                                          // used in debugging
    }
    /*
     * createLoadIntent is a static convenience method for creating intents to
     * load playlists with the correct parameters for the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so the request reaches this service no matter
        // which component sends it.
        Intent intent = new Intent(
        		ACTION_LOAD,
                null, context, Audio68784_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Note that the default max age of file is set here; zero means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* loadPlaylist from the file with optional (ie non-zero) maxAgeMillis.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        
        // Every failure path returns null; the caller tells cancellation apart from other failures
        // by checking the cancel flags and the status set here.
        Playlist playlist = null;
        fileWorker = new Playlist.PlaylistFile();
        if (fileWorker == null) return playlist;
        
        try {
            // The time is taken before the file is read, so the time spent reading does not add to
            // the measured age.
            long now = System.currentTimeMillis();
            fileWorker.loadFromFile(this, fileName);
            // A cancelled or failed read returns null without a new status, so the status stays
            // LOADING as set by the caller.
            if (fileWorker.isCancelled() || fileWorker.hasFailed()) {
                return playlist;
            }
            // Example: with a one-day limit of 86400000 and a file timestamp two hours old, age is
            // 7200000 and the playlist is accepted; a timestamp in the future gives a negative
            // age, which is rejected as stale whenever a limit is set.
            long age = now - fileWorker.timestamp;
            // If the playlist to be loaded is too old, return null result, unless max age is zero
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // FRESH is written and AudioService is notified before the caller stores the playlist
            // and sends PLAYLIST_LOADED.
            playlist = fileWorker.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // apart from a read error through EXTRA_STATUS.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If an exception was thrown, we'll get here with the playlist still null
        return playlist;
    }

    
    /* From the application, we can read the status of the PlaylistManager this way */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been written yet; a stored string that matches no
        // enum name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Broadcast actions are formed by adding "broadcast.<NAME>" to this prefix, so receivers must
     * register for the same full strings.
     */
    public static String getActionPrefix() {
        return "com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on; it is called
     * without any locking.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty file name is rejected before any file task is created; a
     * null name is then left out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing fileWorker lets a cancel from onStartCommand reach this save task.
        fileWorker = new Playlist.PlaylistFile(playlist);
        if (fileWorker == null) return;
        try {
            // save the playlist to the given file
            fileWorker.save(this, filename);
            // SAVED is written before the broadcast, so a receiver that calls readStatus already
            // sees the final state.
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field used by broadcasts and the stored
     * value used by the static readers the same.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio68784_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * commit writes synchronously, so once updateStatus returns, a readStatus call from any
     * component sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * broadcastError and the not-loaded broadcast read this field, so each caller sets the status
     * before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * One action covers every failure and cancellation; receivers tell them apart by EXTRA_STATUS,
     * and the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio68784_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcast);
    }
    
    /* package */ static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    /* package */static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it works from any component without
        // access to the service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.SAVING)
                || (pStatus == PlaylistStatus.EXPANDING);
    }

    /* package */static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.LOADING)
                || (pStatus == PlaylistStatus.EXPANDING);
    }
    /**
     * onCreate is called once in the lifetime of this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses localBroadcaster, which the service lifecycle sets up here
        // before any intent reaches onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * onDestroy is called once in the lifetime of this service.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left unmarked; only a pending or running load task is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileWorker != null) && (fileWorker.isPending() || fileWorker.isRunning())) {
                fileWorker.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the file name is checked, so isLoadingOrExpanding reports
            // true from the moment the request starts.
            updateStatus(PlaylistStatus.LOADING);
            String fileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            // The one-day default (86400000 ms) applies only when the extra is absent;
            // createLoadIntent always sends 0, which means no age limit.
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if ((fileName == null) || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Do the actual loading of the playlist
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Check for end-conditions for file-load here
            if (cancelled || ((fileWorker != null) && fileWorker.isCancelled())
                    || ((expandTask != null) && expandTask.isCancelled())) {
                // Cancellation is checked before the null result because a cancelled load also
                // returns null; in the other order a cancel would be reported as
                // PLAYLIST_NOT_LOADED. A cancelled expansion task left from an earlier request
                // also counts here.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
            // still LOADING when the file task failed or was cancelled without an exception.
            if (playlist == null) {
                // Load failed
                Intent broadcast = new Intent();
                broadcast.setAction(Audio68784_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                localBroadcaster.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction(Audio68784_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets the one just loaded.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                localBroadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();
            // originalPlaylist keeps the playlist from before the expansion; its id goes with the
            // error broadcast when the expansion is cancelled before it starts.
            Playlist originalPlaylist = currentPlaylist;
            if (currentPlaylist != null) {
                String playListBeingExpanded = currentPlaylist.playlistId;
                // A missing resource id extra defaults to 0.
                int filesResourceId = intent
                        .getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                int titlesResourceId = intent
                        .getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                int descriptionsResourceId = intent
                        .getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                int trackTypesResourceId = intent
                        .getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);

                // A null file name passes the empty-string check below, so with the save flag set,
                // savePlaylist rejects it with ERROR_SAVING.
                String playlistFileToSave = intent
                        .getStringExtra(EXTRA_FILENAME);

                // An empty file name means the expanded playlist is not saved
                boolean saveAfterExpansion = !"".equals(playlistFileToSave)
                        && intent
                        .getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist;
                // Check for end-conditions for expanding playlist here
                if (cancelled) {
                    // A cancel that arrives before expansion starts is reported with the id of the
                    // playlist that was not expanded.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                    expandedPlaylist = null;
                } else if (currentPlaylist != null) {
                    // Do the expansion, then reference the expansion task result
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current id and title, then receives the
                        // other playlist properties and the track arrays before build produces a
                        // new playlist.
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.title);
                        if (expandTask != null) {
                            // Each id must name a string-array resource; getStringArray throws
                            // Resources.NotFoundException for an id with no such resource,
                            // including the default 0.
                            String filesStrings[] = resources.getStringArray(filesResourceId);
                            String titlesStrings[] = resources.getStringArray(titlesResourceId);
                            String descriptionsStrings[] = resources.getStringArray(descriptionsResourceId);
                            String trackTypesStrings[] = resources.getStringArray(trackTypesResourceId);
                            // Copy the playlist properties to the expansion task
                            expandTask.description = currentPlaylist.description;
                            expandTask.imageName = currentPlaylist.imageName;
                            expandTask.author = currentPlaylist.author;
                            expandTask.creationDate = currentPlaylist.creationDate;
                            expandTask.creationMode = currentPlaylist.creationMode;
                            expandTask.shuffleMode = currentPlaylist.shuffleMode;
                            expandTask.repeatMode = currentPlaylist.repeatMode;
                            expandTask.ownerName = currentPlaylist.ownerName;

                            expandedPlaylist = expandTask.addTracks(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Cancellation is checked before the null result, so a cancel during expansion is
                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expandTask != null) && expandTask.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListBeingExpanded);
                    return;
                }
                if (expandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListBeingExpanded);
                    return;
                }
                // AudioService is told about the new playlist before it replaces currentPlaylist
                // and before the PLAYLIST_EXPANDED broadcast.
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction(Audio68784_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    localBroadcaster.sendBroadcast(broadcast);
                }
                // Saving afterwards moves the stored status on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING.
                if (saveAfterExpansion) {
                    savePlaylist(expandedPlaylist, playlistFileToSave);
                }
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither a file name nor an id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save works on the shared current playlist; when nothing has been loaded or set,
            // savePlaylist gets null and reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            String playlistFile = intent
                    .getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFile);
        }
    }

    /**
     * onStartCommand() handles cancel requests at once, before queued work
     * reaches onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, before the intent is queued,
        // so a cancel takes effect while the worker thread is still busy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileWorker != null) {
                fileWorker.state = (Playlist.PlaylistFile.FileState.CANCELLED);
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any task still pending or
            // running.
            stopSelf();
        }
        // The superclass queues every intent for the worker thread, including the cancel intent,
        // which onHandleIntent matches to no branch.
        return super.onStartCommand(intent, flags, startId);
    }

}
