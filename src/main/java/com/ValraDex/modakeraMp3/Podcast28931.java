/*
 * Shows a podcast episode list in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps downloads and saved play positions. The
 * playlist is either built from resource arrays or loaded, expanded and saved as JSON by a
 * playlist manager service. The manager answers with local broadcasts, and the playlist itself
 * passes through static setters and getters on the manager. onStart binds both services and
 * registers four local receivers; onStop saves state, cancels the cache sync and reverses those
 * steps. A background CacheSyncTask reconciles cache entries with files on disk and with the
 * service's current track, and permission flows guard setting a track as ringtone, notification or
 * alarm sound.
 */
package com.ValraDex.modakeraMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * This is an Audio Controller component.
 *
 */
public class Podcast28931
        extends AndromoActivity
        implements View.OnClickListener,
        TrackViewHolder.ItemClickListener,
        TrackViewHolder.ContextMenuListener,
        PodcastListAdapter.AdapterListener,
        PodcastListAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: 2 shows
     * the gathered track details, 3 is the spinner whose preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Resolved from the theme's colorPrimary in onCreate, but only while it still holds -1.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved and restored under StatusText so the title line
     * survives recreation.
     */
    private String statusText;
    /**
     * Permission flow state: the action code (1 ringtone, 2 notification, 3 alarm) and the list
     * position waiting for a grant, both -1 when nothing is pending. They carry the request across
     * the system settings screen and the runtime permission dialog, and the grant, decline and
     * cancel paths reset them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // toggles the visibility of the current time view
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Shows the view when timeVisible is true and hides it otherwise, then flips the flag,
            // so successive runs alternate; with no view found the flag is left as it is.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * One Toast shared by setShuffleMode and setRepeatMode, so a new message replaces the text on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set in onCreate; every receiver here registers with this in-process manager, so only
     * broadcasts sent within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound is set by the connection callback; binding is set as soon as bindService is called, so
     * onStart does not bind twice while a connection is pending and onStop still unbinds before
     * the callback arrives.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean timeVisible = false;
    /**
     * True when the track list is fetched and expanded by the playlist manager rather than built
     * from resources; decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;

    /**
     * Set while the base class retains an instance across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true and no auto-play index is set, the first service connection or adapter refresh
     * that finds both playlist and service plays track 0.
     */
    private boolean resumePending;

    /**
     * The list shown and acted on. It is replaced whole when the playlist manager reports a load
     * or an expansion, and compared with the service's playlist by isSamePlaylist to decide
     * whether playback belongs to this screen.
     */
    private Playlist playlist;
    /**
     * Found on the first STATE_CHANGED broadcast and dropped in onStop, so it is looked up again
     * after each restart.
     */
    private SeekBar seekBar;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected; each action does
     * nothing while its flag is false.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;

    /**
     * shareEnabled adds the share entry to row menus and allows its action; showShareAction keeps
     * the toolbar share item, which is removed from the menu otherwise.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Static, so its value carries over between instances; written by CacheSyncTask from
     * ConnectivityChecker and read when row menus are built.
     */
    private static boolean downloadAllowed;

    /**
     * Text for the track details dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the view after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    /**
     * Item whose details are being fetched; non-null means a fetch is underway, and it is saved as
     * a Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * URL of a live stream that last gave no stream details; it is not queried again, and volatile
     * makes a write from another thread visible here.
     */
    volatile String lastBadUrl;
    /**
     * True from showing the details dialog until its OK button or cancel; saved so the dialog
     * contents and scroll offset can be restored.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    private View infoView;
    /**
     * The running metadata fetch, if any; cancelled by the progress dialog's cancel listener and
     * in onDestroy.
     */
    MetadataTask loadTask;

    /**
     * Toolbar refresh item, kept only while needRefresh is true and null until the options menu is
     * built.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * Remembers a request to show refresh progress made before refreshItem exists;
     * onCreateOptionsMenu starts the progress once the item is there.
     */
    private boolean progressWhenReady;
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; used once by the
     * first service connection or adapter refresh that can play it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Each new sync pass replaces this reference; onStop cancels the task it holds.
     */
    private CacheSyncTask syncTask;
    /**
     * Shared by all instances; isParentReachable asks it with the material style name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private AudioCacheApi cacheSource;

    /**
     * Current time label, looked up on demand by the progress updater and the position receiver.
     */
    private TextView timeCurrentView;

    private TextView titleView;

    /**
     * Runs once the audio service binds: it adopts or supplies a playlist, reconciles the cache
     * and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder holds a reference to the service instance; if get() yields null, the
            // playlist and auto-play steps below are skipped.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.reference.get();
            audioServiceBound = true;

            Playlist newPlaylist;
            if (playlist != null && audioService != null) {
                newPlaylist = audioService.getPlaylist();

                // Three cases: a service with no tracks takes this playlist with auto-start off; a
                // service already on the same playlist keeps it, and this screen adopts the
                // service's copy with its current index and state and gives it to the adapter; a
                // service on another non-empty playlist is left untouched.
                if (newPlaylist == null || newPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoStart(false);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // The cache states can now be matched against the service's current track.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // A launch index takes precedence over resumePending; both are cleared after one
                // use so a later rebind does not replay.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can decide on the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it selects and merges the cache files, gives the cache to
     * the adapter and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.reference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this screen's own file merged into it;
            // onStart repeats the same pair when already bound, and a LOADED broadcast for either
            // name starts another sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28931_cache.dat");

            // If the audio service already holds this playlist, setAutoStart(false) is applied to
            // it.
            if (audioService != null && playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(newPlaylist)) {
                    audioService.setAutoStart(false);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(cacheService);
            }

            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // The adapter's cache is cleared when the connection drops, and the flag lets the next
            // onStart bind again.
            cacheServiceBound = false;
            cacheSource = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    private final Handler handler = new Handler();

    /**
     * Seeks only for user drags while the service holds this playlist; setProgress calls from the
     * receiver and the updater report fromUser false, so they never seek back.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && isPlayingPlaylist()) {
                audioService.seekTo(progress);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing; a position of -1 sets progress -1 and shows 0:00. It needs
     * both audioService and seekBar, and stops without reposting when either is missing.
     */
    private Runnable progressUpdater = new Runnable() {
     @Override
     public final void run() {
          int position;

          if (audioService != null) {
              if (seekBar != null) {
                  position = audioService.getCurrentPosition();
                  if (position != -1) {
                      seekBar.setProgress(position);

                      if (timeCurrentView == null) {
                          timeCurrentView = (TextView) findViewById(R.id.time_current);
                      }
                      if (timeCurrentView != null) {
                          timeCurrentView.setText(TimeUtils.formatMillis(position));
                      }
                  } else {
                      seekBar.setProgress(position);

                      if (timeCurrentView == null) {
                          timeCurrentView = (TextView) findViewById(R.id.time_current);
                      }
                      if (timeCurrentView != null) {
                          timeCurrentView.setText("0:00");
                      }
                  }

                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000L);
                  }
              }
          }
     }
    };

    /**
     * Wraps the play intent for one track in a PendingIntent for AudioService;
     * onContextItemSelected hands it to the cache service for download and play. The platform
     * treats PendingIntents whose intents differ only in extras and share a request code as one,
     * so each caller passes a fresh code.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
        int requestCode) {

        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent carrying the track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's action prefix and the title when non-empty. It
     * also embeds, under PLAYLIST_LOAD_INTENT, a PendingIntent that asks the playlist manager to
     * load the saved JSON playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ValraDex.modakeraMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast28931_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.modakeraMp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast28931_PlaylistManager.createLoadIntent(context, "Podcast28931_playlist.json");
        // A fresh request code keeps this load PendingIntent from being merged with one created
        // earlier.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);

        intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text for one item: the title, a parenthesised list of album, artist and
     * formatted year, then the URI, all inside the listening_to string. Example: title Ep1, album
     * A, artist B and no year give Ep1 (A, B) followed by a space and the URI. With a year alone,
     * the formatted date follows the opening parenthesis with no comma. An item without a title
     * uses only its URI, or an empty string when that is missing too; a null item also gives an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title, album, artist, year;
        boolean hasAlbum, hasArtist, hasYear;
        StringBuilder builder;
        Date date;

        title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum)  {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // DateParser turns the year text into a Date, which DateUtils formats
                            // as an abbreviated date.
                            date = DateParser.parse(year);
                            builder = new StringBuilder();
                            builder.append(title);
                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            title = builder.toString();
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            date = DateParser.parse(year);
                            builder = new StringBuilder();
                            builder.append(title);
                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            title = builder.toString();
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        builder = new StringBuilder();
                        builder.append(title);
                        builder.append(DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        title = builder.toString();
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Runs a ringtone action for a list position once WRITE_EXTERNAL_STORAGE is granted. The code
     * and position are stored first because, without the permission, the outcome arrives later in
     * onRequestPermissionsResult, which reads pendingPermissionValue. With the permission it acts
     * at once and clears both values. Example: code 2 at position 5 with the permission granted
     * calls setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = position;

        // check permission to write file
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String message, manifestPermission;

            message = getString(R.string.file_save_permission_request);

            manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // check if permission was denied (but not permanently, or on first try)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, manifestPermission)) {
                // show explanation to user and let them try again
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener: OK requests the permission
                            // under the stored code, while Cancel falls to the default branch and
                            // drops the pending action.
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast28931.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionValue = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionValue = -1;
                        }
                    });
            } else {
                // let Android handle displaying message to user
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxFileAge as the
     * maximum age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.action.LOAD", null, this,
            Podcast28931_PlaylistManager.class);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28931_playlist.json");
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

        startService(intent);
    }

    /**
     * Fills the track details from an item and optional stream details, then swaps the progress
     * dialog for the details dialog. Clearing loadTask and pendingItem first marks the fetch as
     * finished, so a later save does not restart it and the progress cancel listener does nothing.
     * The dialog work is posted to handler, which was created on the thread that built the
     * activity, so callers on other threads can use this method.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String lineSeparator, formatString;
                    StringBuilder builder;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Stream details count only when present and not the shared empty instance. A
                    // song title, when given, is appended to the item title after a blank line;
                    // the status text lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        if (info.status != 0){
                            formatString = getString(R.string.metadata_status_online);
                        }
                        else {
                            formatString = getString(R.string.metadata_status_offline);
                        }

                        builder = new StringBuilder();
                        builder.append(formatString);
                        builder.append(lineSeparator);

                        formatString = getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners);
                        builder.append(formatString);
                        builder.append(lineSeparator);

                        formatString = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        builder.append(formatString);
                        builder.append(lineSeparator);

                        formatString = getString(R.string.metadata_max_listeners, info.maxListeners);
                        builder.append(formatString);
                        builder.append(lineSeparator);

                        formatString = getString(R.string.metadata_bitrate, info.bitrate);
                        builder.append(formatString);

                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so those sections are hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist through the manager's
     * static slot and the index as TRACK_INDEX. Negative positions are ignored. The launch is
     * handed to AdManager.showInterstitial as an ActivityStarter.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28931_Episode.class);
        // If an episode screen is already in the task, the screens above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28931_PlaylistManager.setSharedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the row menu; each entry uses the action code as group id and the list position as
     * item id, which onContextItemSelected decodes. Without a bound cache service only the header
     * and the share entry appear. Remote items not yet downloaded get entries chosen by cache
     * status; other rows get entries chosen by the playlist's player state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        CacheItem.CacheState state;
        boolean isCurrent;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Remote, not a local file and not downloaded. Example: status NONE with downloads
                // allowed gives download and play, download and stream. Status DOWNLOADING gives
                // only cancel download, plus any playback entries below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadAllowed) {
                        state = cacheService.getStatus(item.uri);
                        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    state = cacheService.getStatus(item.uri);
                    if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Playback entries need this row to be the current index of the playlist the
                    // service holds. Pause needs it playing; stop and rewind need it playing or
                    // paused, rewind also a position above 0. For other rows rewind appears when
                    // the cache holds a saved position above 0.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, asset or downloaded rows. Here the state is read from the playlist's
                    // playerState, not from the service: play is offered unless the row is current
                    // and Playing, pause while Playing or Preparing, stop unless Stopped, rewind
                    // as above, and delete once the cache reports the file downloaded.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playerState == AudioService.PlayerState.Playing
                            || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28931_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the system write-settings screen opened by requestWriteSettingsPermission under
     * code 50. If writing is now allowed and an action is pending, it resumes through
     * saveWithPermission, which still checks storage permission; otherwise the pending action is
     * dropped. Every result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50/*MY_PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS*/) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view or an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands this playlist to the service, replacing whatever it held, and sends PLAY
            // for the playlist's current index. Nothing happens until the service is bound.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist or a current track, play starts at track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                // stop playback and close input stream
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Previous and next go through the service when it holds this playlist. Otherwise they
            // only move the playlist's current index and redraw the rows, without starting
            // playback.
            case R.id.prev: {
                // go to previous track
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                // go to next track
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between sequential and shuffle from resolveShuffleMode, so the starting mode
            // is the playlist's, then the service's, then sequential.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode;
                String message;

                shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
            // without a playlist the cycle starts from OFF.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode;
                String message;

                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }

                    case ONE_TRACK: {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }

                    default: {
                        break;
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Runs a row menu choice. An item id of NO_POSITION, and any group id not handled below, goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position;
        Intent intent, cacheIntent;
        AudioItem audioItem;
        int requestCode;
        PendingIntent pendingIntent;
        String text, shareText;

        position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            cacheIntent = null;
            result = true;
            switch (item.getGroupId()) {
                // The group id is the action code and the item id is the list position, as set in
                // onCreateItemContextMenu. Codes 1 to 3 are ringtone, notification sound and alarm.
                case 1:
                    // The write-settings check comes first; once settings may be written,
                    // saveWithPermission still checks storage permission before acting.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            saveWithPermission(item.getGroupId(), position);
                        }
                        else {
                            requestWriteSettingsPermission(item.getGroupId(), position);
                        }
                    }
                    break;

                case 2:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            saveWithPermission(item.getGroupId(), position);
                        }
                        else {
                            requestWriteSettingsPermission(item.getGroupId(), position);
                        }
                    }
                    break;

                case 3:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            saveWithPermission(item.getGroupId(), position);
                        }
                        else {
                            requestWriteSettingsPermission(item.getGroupId(), position);
                        }
                    }
                    break;

                // Share formats the row with buildNowPlayingText and sends it as plain text with
                // ACTION_SEND; a missing item or playlist shows a toast instead.
                case 4: { // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);

                                shareText = text.length() == 0 ?
                                    (getString(R.string.listening_to, getString(R.string.app_name))) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                intent = null;
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info only records the item and shows the progress dialog; preparing that
                // dialog starts the fetch, and its result replaces the dialog.
                case 6: { // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // The same rule applies to delete and download: if the cache service is not bound,
                // an intent is prepared in cacheIntent and started after the switch.
                case 19: { // DELETE FILE
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Stream and play both go through playTrack, which resumes from the cache's saved
                // position when there is one.
                case 14: // stream
                case 15: { // play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Local items and live streams are skipped. A bound cache service is called
                // directly with the play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY
                // true carries the same PendingIntent and is started at once.
                case 11: { // DOWNLOAD AND PLAY
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (!audioItem.isRemote() || audioItem.source.isLive()) {
                                break;
                            }
                            requestCode = IdGenerator.nextId();
                            pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                text = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download without playback: the direct call passes false, while the intent
                // carries AUTOPLAY false and is started after the switch.
                case 12: { // DOWNLOAD
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (!audioItem.isRemote() || audioItem.source.isLive()) {
                                break;
                            }
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false);
                            } else {
                                cacheIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; with none bound the choice does nothing.
                case 13: { // CANCEL DOWNLOAD
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Pause and stop act only when the row is the current index of the playlist the
                // service holds; auto-start is switched off before the intent is sent.
                case 16: { // PAUSE
                    boolean isPlaying;
                    if (audioService != null) {
                        isPlaying = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            isPlaying = true;
                        }

                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: { // STOP
                    boolean isPlaying;
                    if (audioService != null) {
                        isPlaying = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Rewind on the current track seeks the service to 0 and clears the saved
                // position; on any other row only the saved position is cleared, which needs the
                // cache service. The rows are redrawn when either happened.
                case 18: { // REWIND
                    boolean changed;
                    if (audioService != null && playlist != null) {
                        changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }

            // cacheIntent is set only by delete and download when the cache service was not bound.
            if (cacheIntent != null) {
                startService(cacheIntent);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play index from
     * the launching intent, then obtains the playlist by loading or expanding it through the
     * playlist manager or by building it from resource arrays. Services are bound in onStart
     * rather than here, so playback decisions wait for the connections.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28931_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // A saved pending item means a fetch was underway; the platform recreates managed
            // dialogs, and preparing the progress dialog restarts the fetch from pendingItem.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The index is used once both the playlist and the audio service are available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When no load is already running, an expandable playlist is loaded from its saved file,
        // with a maximum age of 86400000, or 0 while the details dialog is shown or being fetched.
        // A fixed playlist is built from four resource arrays and shown at once.
        if (!Podcast28931_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast28931_track_types,
                R.array.Podcast28931_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast28931/podcast_playlist_1";
                builder = builder.fromResources(this,
                    R.array.Podcast28931_track_files,
                    R.array.Podcast28931_track_titles,
                    R.array.Podcast28931_track_descriptions,
                    R.array.Podcast28931_track_types);

                // Neither playlist nor service is set yet in onCreate, so resolveShuffleMode gives
                // SEQUENTIAL here.
                builder.creationMode = Playlist.CreationMode.MANUAL;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.ValraDex.modakeraMp3.Podcast28931_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A load is still running. playlistExpandable is recomputed only on a fresh start,
            // since saved state already holds it, and the spinner is shown while the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28931_track_types,
                    R.array.Podcast28931_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast28931_PlaylistManager.isExpanding(this)) {
                // show the animated Refresh icon while the playlist is being expanded
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once. The details view is inflated into infoView, which
     * onPrepareDialog fills before each showing; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog stops a running fetch and removes the dialog so it is created
     * anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        String message;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(infoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(message);
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no fetch running, cancelling only dismisses the dialog.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action with its icon only when showShareAction is
     * set, and keeps the refresh item only when needRefresh is set. A refresh start asked for
     * before the menu existed is applied now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class also takes the inflater and a flag; its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Any unhandled item, and a repeat item while no playlist is loaded,
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        int id;
        Playlist.RepeatMode repeatMode;
        int position;

        id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                intent = null;

                // Opens the episode only when the service holds this playlist and it has a current
                // index; otherwise a no_current_track toast is shown.
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    position = playlist.getCurrentIndex();
                    if (position != -1) {
                        intent = new Intent(this, Podcast28931_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast28931_PlaylistManager.setSharedPlaylist(playlist);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }
                else {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            // The toolbar shuffle and repeat items set the mode directly and pass no message, so
            // no toast appears.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            // Refresh stores the scroll position, then asks the manager to rebuild the playlist
            // from resources; the spinner runs until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Prefers the service's now-playing text, skipped when empty or equal to no_track,
            // followed by the current item's URI. Without a current service track the playlist's
            // current item is formatted with buildNowPlayingText; if neither gives text, the app
            // name is shared.
            case R.id.share: {
                String trackText, nowPlaying, shareText;

                trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                shareText = trackText.length() == 0 ?
                    (getString(R.string.listening_to, getString(R.string.app_name))) : trackText;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            default: {
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Stores the scroll position and playlist state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a dialog just before each showing. For the details dialog, each section shows its
     * heading, divider and text only when the text is non-empty and hides all three otherwise. For
     * the progress dialog this is where the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleView, artistView, albumView, yearView, shoutcastView, descrView;
        View heading, line;
        final AudioItem pendingTrack;

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped while showingTrackInfo is false or the view has not been inflated.
            if (showingTrackInfo && infoView != null) {
                titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                artistView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                albumView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                yearView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                descrView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descrView != null) {
                        descrView.setText(trackInfoDescription);
                        descrView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset kept
                        // in infoScrollY.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(/*dx*/0, infoScrollY/*dy*/);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descrView != null) {
                        descrView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog drives the fetch. Live streams query the stream itself, unless
            // this URI is the one recorded in lastBadUrl.
            pendingTrack = pendingItem;

            if (pendingTrack != null) {
                // Live sources are queried only when the URI differs from lastBadUrl; a known bad
                // URL shows the dialog at once with empty stream details.
                if (pendingTrack.source.isLive()) {
                    if (differsFromLastBad(pendingTrack.uri)) {
                        pendingItem = pendingTrack;

                        // The listener records a URL that gives no stream status in lastBadUrl.
                        RemoteInfoTask.Listener listener = new Podcast28931_StreamInfoListener(this, pendingTrack);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        loadTask = remoteTask;
                        remoteTask.execute(new String[] {pendingTrack.uri});
                    } else {
                        showTrackInfoDialog(pendingTrack, StreamInfo.empty());
                    }
                } else {
                    pendingItem = pendingTrack;

                    // The listener shows the file's artist, album and year, or a failure message.
                    TrackInfoListener listener = new Podcast28931_TrackInfoListener(this, pendingTrack);

                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when one is set. Example: folder podcasts and uri ep1.mp3 open
                    // podcasts/ep1.mp3. If opening fails, the fetch is abandoned and a fallback
                    // runnable for the item is posted.
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;
                        try {
                            String assetPath = pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            loadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Podcast28931_TrackInfoFallback(this, pendingTrack));
                            }
                        }
                    } else {
                        // Other sources are read by HttpMetadataTask from the item URI.
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        loadTask = httpTask;
                        httpTask.execute(new String[] {pendingTrack.uri});
                    }
                }
            } else {
                // With nothing to fetch, the dialog removal is posted so it runs after this
                // preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showGotoCurrent;
        int index;

        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            showGotoCurrent = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && index != -1) {
                    showGotoCurrent = true;
                }
            }
            item.setVisible(showGotoCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request that saveWithPermission made with code 1, 2 or 3. An
     * empty result array, as when the request is interrupted, counts as a denial. The position
     * comes from pendingPermissionValue, and both pending values are cleared for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: EXPANDED status
     * expands again, SAVED reloads from file with the same maximum age as onCreate, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            status = Podcast28931_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object result;

        retainingInstance = true;
        result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Saves dialog, fetch and refresh state under the keys onCreate reads. The details dialog's
     * scroll offset is measured only while it is shown; otherwise TrackInfoScrollY is not written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service, starts and then binds the cache service, and
     * registers the four local receivers. Each step is guarded by a flag or a null check, so a
     * second onStart without onStop repeats none of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.modakeraMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            // A started service keeps running after unbindService, so the cache service outlives
            // the unbind in onStop.
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null){
            // Already bound: the cache files are selected and merged again, as the connection
            // callback does.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28931_cache.dat");
        }

        // Receivers are kept in fields and nulled in onStop, so each is registered once per start.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.modakeraMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, detaches the cache from the adapter, asks the cache service to save,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        PodcastListAdapter adapter;

        super.onStop();

        if (playlistExpandable) {
            if (!Podcast28931_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the services are unbound. A pass still running keeps
        // its own reference to cacheService, which is nulled below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService registered the connection
        // when it was called.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // Runs while cacheService still holds its current reference, before the unbind below
        // clears it.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A colour of -1 is ignored and the previous toolbar colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int titleTextColor) {
        if (bodyBackgroundColor != -1) {
            toolbarColor = bodyBackgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base class inflates; it holds the recycler, title, time, seek bar
     * and ad container ids looked up here.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Always yields podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * as JSON afterwards. A template playlist with the id, modes and detail activity is placed in
     * the manager's shared slot first. The answer is a PLAYLIST_EXPANDED broadcast; the refresh
     * spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast28931_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast28931/podcast_playlist_1";
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.ValraDex.modakeraMp3.Podcast28931_Episode";
        Podcast28931_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28931_track_files);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28931_track_titles);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast28931_track_descriptions);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast28931_track_types);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28931_playlist.json");
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows this.playlist in the list, creating the adapter the first time and otherwise swapping
     * its playlist and cache. It then starts a cache sync when the cache is bound, restores the
     * saved scroll position and, when playlist and service are both set, uses up a pending
     * auto-play.
     */
    void refreshAdapter() {
        PodcastListAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, this.playlist, cacheService,
                R.layout.podcast_list_row_podcast28931));
        } else {
            adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (cacheService != null) {
                    adapter.setAudioCache(cacheService);
                }
            }
        }

        // A playlist that arrives after the cache service is reconciled with it too.
        if (cacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        restoreScrollPosition();

        // Auto-play starts a track only if the service is stopped, or paused on another playlist.
        // Example: AutoPlayTrack 3 while the service plays or is paused on this list clears the
        // index without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                resumePending = false;
            } else if (!resumePending) {
                return;
            } else {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Chooses the shuffle mode from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by savePlaybackState in this activity's private preferences, or to
     * row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences sp;

        sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0/*default*/);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in this activity's private preferences; commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        int listIndex;
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist with this one; the main test
     * for whether controls act through the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows a message with OK and Cancel sharing one click listener, which tells them apart by its
     * which argument; dismissing without a button calls the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Used to skip querying a live stream URL already recorded in lastBadUrl.
     */
    private boolean differsFromLastBad(String uri) {
        // A null URI never differs.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Sets the mode on the playlist only, not on the service, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the named preferences file, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        prefs = getSharedPreferences("com.ValraDex.modakeraMp3.SoundBoardActivity", 0);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the pending action and explains the need for settings access. OK opens the system
     * screen that manages write-settings access for this package under code 50, handled in
     * onActivityResult; Cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        String message;

        pendingPermissionRequest = requestCode;
        pendingPermissionValue = position;

        message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ValraDex.modakeraMp3"));
                            startActivityForResult(intent, 50/*MY_PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTINGS*/);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionValue = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionValue = -1;
                }
            });
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and reapplied in
     * onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes trackIndex current and, when the adapter has an item there and the service is bound,
     * gives the service this playlist and sends PLAY for that index. A saved cache position of 0
     * or more is sent as SEEK_TO, so the episode resumes where it stopped. If the service is not
     * bound, the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            // Connect to a particular track in this playlist at this index.
            intent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ValraDex.modakeraMp3.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, writing settings needs no
     * runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live source
     * and, for the ringtone type, a phone radio; each failure shows a toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Phone type NONE means no phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm;

        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as a progress display; before the menu exists, the
     * request is kept in progressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress display and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes this playlist in the manager's shared slot, then asks the manager to write it to
     * the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.action.SAVE", null, this,
            Podcast28931_PlaylistManager.class);
        intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28931_playlist.json");

        Podcast28931_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the audio service, keeping the track it is on if it plays the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        Playlist existingPlaylist;
        int index;

        // A service with no playlist simply takes newPlaylist. When its playlist differs from
        // this.playlist by isEqualTo but is the same playlist as newPlaylist, the current track is
        // carried into newPlaylist. When it is a different playlist, the method returns and the
        // service keeps its own.
        if (audioService != null && newPlaylist != null) {
            existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureLoaded();

                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise the item is looked up in newPlaylist, first by item
                    // and then by URI. Example: index -1 with the current URI at row 4 of
                    // newPlaylist gives 4; a miss leaves -1 and no index is set.
                    index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it held a playlist,
                // including when isEqualTo matched.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop;
     * both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Status changes redraw the rows, a deletion of a URI in this playlist shows a toast, a load
     * of either cache file starts a sync and redraws, and an error with a message is shown;
     * cancellation needs nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.ValraDex.modakeraMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast28931.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                // Only the two files this screen selects and merges count; loads of other cache
                // files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28931_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // need no action.
            } else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28931.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only while the service holds this playlist and ignores every broadcast otherwise. State
     * changes redraw the rows and size the seek bar to the track duration while playing; position
     * changes store the position per episode and move the thumb and time label; errors replace the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekPosition;
            String action, errorMessage;

            action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ValraDex.modakeraMp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The seek bar spans the track once it plays; dragging it seeks.
                if (seekBar == null) {
                    // The listener is attached once, when the bar is first found.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                    seekBar.setOnSeekBarChangeListener(seekListener);
                }
                if (audioService.isPlaying()) {
                    seekBar.setMax(audioService.getDuration());
                }
            }
            else if ("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is remembered per episode, so the next play resumes there.
                if (cacheService != null && audioService.getCurrentItem() != null) {
                    cacheService.setProgress(audioService.getCurrentItem().uri,
                        intent.getIntExtra("com.ValraDex.modakeraMp3.extra.SEEK_POSITION", 0));
                }
                // move seek bar thumb
                if (seekBar != null) {
                    // The thumb moves only after a STATE_CHANGED has found the seek bar; the
                    // stored progress above is updated either way.
                    seekPosition = intent.getIntExtra("com.ValraDex.modakeraMp3.extra.SEEK_POSITION", 0/*defValue*/);
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeUtils.formatMillis(seekPosition));
                    }
                }
            } else if ("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ValraDex.modakeraMp3.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over every playlist item that matches its cache entry against the file on
     * disk, the connectivity rules and the service's current track. It returns true when any
     * status or keep flag changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            int count, index;
            AudioItem currentItem, item;
            CacheItem.CacheState state;
            CacheItem cacheItem;
            boolean changed, cacheAllowed, isCurrentPlaylist, isCurrentSource;
            String uri;
            // Read once: onStop nulls the field while this pass, or an earlier one, still runs.
            final AudioCacheService cacheService = Podcast28931.this.cacheService;

            changed = false;

            // Without both a playlist and the cache service nothing is done and the result is
            // false.
            if (playlist != null && cacheService != null) {
                cacheAllowed = ConnectivityChecker.isCacheAllowed();
                // The context menu reads this field for its download entries.
                downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (audioService != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared as
                    // the current item.
                    currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.getCount();
                    for (index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentSource = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                cacheItem = cacheService.getItem(uri);
                                // A kept entry loses its keep flag when caching is not allowed or
                                // its file is missing. A DOWNLOADED entry whose file exists is
                                // kept, otherwise its status falls back to NONE; both DOWNLOADED
                                // outcomes count as a change.
                                if (cacheItem.cached) {
                                    if (!cacheAllowed || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getFilePath(uri)).exists()) {

                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(cacheService.getFilePath(uri)).exists()) {

                                        cacheService.setKeep(uri, true);
                                    } else {
                                        // file has vanished
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                state = cacheItem.status;
                                // Queued downloads of remote, non-live items resume when downloads
                                // are allowed; a PLAYING or STREAMING mark on any item other than
                                // the current one becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentSource) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other player state leaves
                            // the status as set above.
                            if (isCurrentPlaylist && isCurrentSource) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run. The continue statements skip
                    // the change flag for kept entries whose file is present and for entries
                    // neither kept nor DOWNLOADED.
                    count = playlist.getCount();
                    for (index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheAllowed || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getFilePath(uri)).exists()) {

                                        cacheService.setKeep(uri, false);
                                    } else {
                                        // file still exists; do nothing
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(cacheService.getFilePath(uri)).exists()) {

                                        cacheService.setKeep(uri, true);
                                    } else {
                                        // file has vanished
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // not marked as downloaded; do nothing
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled.
            boolean isChanged = (Boolean) result;
            RecyclerView.Adapter adapter;

            if (!isCancelled()) {
                if (isChanged) {
                    if (recyclerView != null) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A load or an expansion replaces this.playlist with the manager's shared playlist, resets
     * repeat to OFF and hands the list to the service and the adapter. A failed load falls back to
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, statusText;
            boolean serviceTakesPlaylist;
            PlaylistStatus status;
            Playlist newPlaylist;

            action = intent.getAction();
            if ("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag has to be computed before the playlist field is replaced, because it
                // compares the service's playlist against the old playlist. It is true when the
                // service has no playlist or is playing this one.
                serviceTakesPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is resolved before playlist is replaced, so the new list takes the old
                // playlist's mode when there was one.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                newPlaylist = Podcast28931_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service update runs before refreshAdapter, so a pending auto-play there
                    // sees the service's updated playlist.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // A loaded playlist is written back at once; an expanded one is saved by the
                    // manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceTakesPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                newPlaylist = Podcast28931_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshProgress();
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // done.
            } else if ("com.ValraDex.modakeraMp3.Podcast28931.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusText = intent.getStringExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
