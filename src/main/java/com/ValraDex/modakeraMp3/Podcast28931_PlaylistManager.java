/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load keeps the resulting playlist in the static
 * sharedPlaylist. Expand and save both read from that same field, so they need a prior load or a
 * call to setSharedPlaylist. Every status change goes to the status field and to SharedPreferences
 * under "STATUS", which lets the static is… helpers read it from any ContextWrapper. Cancel
 * requests are handled in onStartCommand on the main thread, which can interrupt the loader or
 * expander while the worker is still running.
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
 * Loads, expands, and saves playlists.
 */

public class Podcast28931_PlaylistManager extends IntentService {
   /**
    * Preferences file holding the single "STATUS" key, written by putStatus and read by getStatus,
    * so the last status outlives the service instance.
    */
   public final static String PREFS_NAME = "com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager";
   public static final String ACTION_PREFIX = "com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.";

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";

   /**
    * Every extra key in requests and broadcasts is built from this prefix, so senders and
    * receivers must build keys with the same string.
    */
   private static final String EXTRA_PREFIX = "com.ValraDex.modakeraMp3.PlaylistManager.extra.";

   public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * Volatile because it is written on the worker thread and read by onDestroy on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static so a playlist loaded or expanded by one service instance is still available to later
    * instances and to callers of getSharedPlaylist.
    */
   private static Playlist sharedPlaylist;

   private LocalBroadcastManager broadcaster;

   /**
    * Set by a CANCEL intent and never reset, so every later request handled by this instance sees
    * it as true.
    */
   private volatile boolean cancelled;
   /**
    * Holds the file object of the current load or save, so a cancel can mark whichever one is
    * running.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;

   public Podcast28931_PlaylistManager() {
      super("Podcast28931_PlaylistManager");
   }

   /**
    * Passing 0 overrides the default cap that onHandleIntent applies when the extra is missing.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      /*
       Creates an intent that loads the playlist saved as "fileName".
       No limit is put on the age of the playlist file.

       Result:
          Success:
                       broadcast BROADCAST_PLAYLIST_LOADED with the file name and the playlist ID.
          Error:
                       broadcast BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
       */

      Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28931_PlaylistManager.class);

      intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

      // default 0, which means the max age in milliseconds is zero, which means the age is
      // unlimited
      intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, or when loading was cancelled or
    * failed. For example, with a cap of 86400000 and a file timestamp two days old, the age is
    * 172800000, so the status is STALE and nothing is returned. A timestamp in the future gives a
    * negative age and is also STALE. A cap of 0 accepts any age.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistFile();

      if (loader != null) {
         PlaylistStatus errorStatus;

         try {
            // Taken before reading so that the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.loadFromFile(this, fileName);

            // On cancel or failure without an exception, no status is set here, so it stays as the
            // caller set it (LOADING).
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long ageMillisecs = now - loader.timestamp;
               if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // The audio service is notified before onHandleIntent broadcasts the result.
                  AudioService.notifyPlaylistLoaded(playlist);
               }
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only through one of the catch blocks.
         setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Get the status saved in prefs, or UNKNOWN if none is saved.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains("STATUS")) {
         // The stored string must be an enum constant name; setStatus always writes one via
         // name().
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isLoading(ContextWrapper context) {
      // EXPANDING status counts as LOADING status.

      PlaylistStatus status = getStatus(context);

      // isSaving below also counts EXPANDING, because an expand can end with a save.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish, so the file being written is not abandoned when the
      // service is destroyed; an unfinished load is marked cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }

      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Requests are handled one at a time, in the order they were started.
      if (intent != null) {
         String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // If the extra is absent, the cap is 86400000 ms (24 hours); createLoadIntent always
            // sends 0 instead.
            long playlistMaxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

            if (fileName == null || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            } else {
               // After loading, cancellation is checked before the result, so a playlist returned
               // just before a cancel is still reported as CANCELLED_LOADING.
               Playlist playlist = loadPlaylist(fileName, playlistMaxAge);

               // If it was cancelled, report an error instead of broadcasting PLAYLIST_LOADED.
               if (cancelled || ((loader != null && loader.isCancelled()) ||
                                 (expander != null && expander.isCancelled()))) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getSharedPlaylist see
                        // the new playlist.
                        sharedPlaylist = playlist;

                        returnIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        returnIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                        broadcaster.sendBroadcast(returnIntent);
                     }
                  } else {
                     Intent returnIntent = new Intent();
                     returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                     // ERROR_LOADING, or still LOADING when the loader failed without an
                     // exception.
                     returnIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                     returnIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                     broadcaster.sendBroadcast(returnIntent);
                  }
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            // Read once, so the whole expansion works on one playlist even if the static field
            // changes meanwhile.
            Playlist sourcePlaylist = sharedPlaylist;

            if (sourcePlaylist != null) {
               String playlistId = sourcePlaylist.playlistId;

               // The resource IDs are for string arrays.
               int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
               // Each resource ID defaults to 0 when its extra is absent.
               int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
               String saveFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
               // Saving needs the flag and a non-empty name. A null name passes this test, but
               // savePlaylist then rejects it and reports ERROR_SAVING.
               boolean save = ! "".equals(saveFileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.playlistId);
               } else {
                  if (sourcePlaylist != null) {
                     Resources res = getResources();

                     if (res != null) {
                        // Built from the source's ID and title; the remaining properties are
                        // copied over before the tracks are added.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);

                        if (expander != null) {
                           String[] addedFiles = res.getStringArray(filesResId);
                           String[] addedTitles = res.getStringArray(titlesResId);
                           String[] addedDescriptions = res.getStringArray(descriptionsResId);
                           String[] addedTypes = res.getStringArray(trackTypesResId);

                           // Copy the playlist's properties to the expander.
                           expander.title = sourcePlaylist.title;
                           expander.description = sourcePlaylist.description;
                           expander.author = sourcePlaylist.author;

                           expander.category = sourcePlaylist.category;
                           expander.creationMode = sourcePlaylist.creationMode;
                           expander.shuffleMode = sourcePlaylist.shuffleMode;
                           expander.repeatMode = sourcePlaylist.repeatMode;
                           expander.detailActivityClassName = sourcePlaylist.detailActivityClassName;

                           newPlaylist = expander.addTracks(addedFiles, addedTitles, addedDescriptions, addedTypes).build();
                        }
                     }
                  }
               }

               // Cancellation during addTracks or build wins over any result, so no EXPANDED
               // broadcast follows a cancel.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (newPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);

                     AudioService.notifyPlaylistExpanded(newPlaylist);

                     if (newPlaylist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast and
                        // before the optional save, so a SAVED broadcast always comes after
                        // EXPANDED.
                        sharedPlaylist = newPlaylist;
                        returnIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.playlistId);
                        broadcaster.sendBroadcast(returnIntent);
                     }

                     if (save) {
                        savePlaylist(newPlaylist, saveFileName);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

            // Works on whatever playlist is currently shared; a null playlist or an empty name
            // ends as ERROR_SAVING.
            savePlaylist(sharedPlaylist, fileName);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Interrupt any load, save or expansion in progress.
            if (loader != null) {
               loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }

            // Stopping leads to onDestroy, which cancels any expander still pending or running.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Broadcasts read the field, while other components read the preference, so both are updated
    * together.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;

      putStatus("STATUS", status);
   }

   /**
    * Broadcasts SAVED on success. An invalid playlist or name, or an IOException, falls through to
    * ERROR_SAVING with an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist != null && fileName != null && ! "".equals(fileName)) {
         setStatus(PlaylistStatus.SAVING);

         // Replacing the loader means a cancel that arrives now marks this save rather than an
         // earlier load.
         loader = new Playlist.PlaylistFile(playlist);

         if (loader == null) {
            return;
         }

         try {
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(fileName);

            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(fileName, null);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

      broadcaster.sendBroadcast(intent);
   }

   /**
    * The STATUS extra always holds the current status field; the file name and playlist ID are
    * added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

      if (fileName != null) {
         intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
      }

      if (playlistId != null) {
         intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
      }


      broadcaster.sendBroadcast(intent);
   }

   private void putStatus(String prefName, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            prefsEditor.putString(prefName, status.name());
            // commit writes synchronously, so a getStatus call right after setStatus sees the new
            // value.
            prefsEditor.commit();
         }
      }
   }
}
