/*
 * Shows one podcast playlist as a list, binds to the audio playback service and the download cache
 * service, and turns row taps, context-menu picks, transport buttons and option-menu items into
 * calls or intents for those services. The playlist is built straight from string-array resources,
 * or, when Playlist.isExpandable says so, loaded or expanded by Podcast28935_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver applies. The services report
 * back through local broadcasts handled by the inner receivers, which redraw rows, move the seek
 * bar and store per-episode resume positions. CacheSyncTask reconciles cache entries with files on
 * disk and with what the service is playing, and runs again whenever either service connects, a
 * cache file loads or the list is refreshed. Bindings and receivers are set up in onStart and
 * released in onStop; audioCacheService is cleared in onStop and audioService in onDestroy, so
 * most code checks both for null.
 */
package com.ValraDex.modakeraMp3;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import com.ValraDex.modakeraMp3.Playlist.AdvanceReason;
import com.ValraDex.modakeraMp3.Playlist.CreationMode;
import com.ValraDex.modakeraMp3.Playlist.PlaylistBuilder;
import com.ValraDex.modakeraMp3.Playlist.RepeatMode;
import com.ValraDex.modakeraMp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast28935 extends AndromoActivity implements View.OnClickListener,
        TrackViewHolder.ItemClickListener, TrackViewHolder.ContextMenuListener,
        PodcastListAdapter.AdapterListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * Written by each CacheSyncTask pass from ConnectivityChecker.isDownloadAllowed on the
     * background thread and read by onCreateItemContextMenu to decide whether the download entries
     * appear; being static, its value is shared by every instance of this activity.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Shared by all instances; the only use here is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last error text put into the track title view by setStatusText; it is saved under
     * "StatusText" and re-applied in onCreate so it survives recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy, so
     * after onStop it may still point at a service this activity no longer binds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheBinding together stop onStart from binding twice; onStop unbinds when
     * either is set, which covers a bind that has not connected yet.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service; null before the connection arrives and after onStop, so every cache
     * call first checks it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent reconciliation pass; each new pass overwrites this field, and onStop cancels
     * only the pass it still holds.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2; empty or null ones make onPrepareDialog hide
     * that section, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details progress dialog 3 is fetching; it is parcelled under "GettingTrackInfo"
     * and restored in onCreate, where it also makes onCreate load the playlist with a maximum age
     * of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled by cancelling dialog 3 and in onDestroy, and cleared by
     * showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Compared by differsFromLastBad. A live-stream URI equal to this value skips the remote fetch.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes from Podcast28935_PlaylistManager rather than directly from
     * resources; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the list refreshes; onCreate
     * starts it false and both consumers clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean configurationChanging;

    /**
     * List of episodes; its adapter is a PodcastListAdapter, created on the first refreshList and
     * cast back in many places.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while the refresh action is in the menu; null means an
     * animation request must wait in refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the animation once the item is found; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu entry is kept; it is set when the playlist is expandable and saved
     * as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 should be shown; cleared by its OK button or cancel, and saved so a
     * recreated activity can reopen it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be replaced by the service's instance on connection
     * or by the manager's instance when a load or expand finishes.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Found lazily by the first STATE_CHANGED broadcast and cleared in onStop, so it is looked up
     * again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Track title view used by setStatusText; cleared in playTrack and onStop so the next status
     * text looks it up again.
     */
    private TextView titleView;
    /**
     * Toolbar colour from onToolbarSwatchReady; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme's colorPrimary.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting for a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * and -1 in either field means nothing pending. The type doubles as the runtime-permission
     * request code, which is how onRequestPermissionsResult maps the answer back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so repeated taps update the same
     * toast instead of creating a new one each time.
     */
    private Toast toast = null;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound and serviceBinding keep onStart and playTrack from binding the player service
     * twice; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries and their
     * handlers in onContextItemSelected; all start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = false;

    private boolean timeVisible = false;

    /**
     * Created with the activity on the UI thread; background callbacks post their dialog work to
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display, or -1 when no display is
     * available.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1; it is played once, when the
     * service connects or the list refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time view between visible and invisible; timeVisible holds the
     * state applied on the next run.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time text, and posts itself again after
     * 1000 ms while the service reports playing, so updates stop on their own when playback pauses
     * or stops, or when seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as "0:00" instead of a formatted
                    // time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating once a second while playback runs
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Forwards only user drags, and only while the service holds this playlist; setProgress calls
     * from broadcasts arrive with fromUser false, so they never turn into seeks.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            if (fromUser && isPlayingThisPlaylist())
                audioService.seekTo(progress);
        }

        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        public void onStopTrackingTouch(SeekBar bar)
        {
        }
    };

    public Podcast28935()
    {
    }

    /**
     * Wraps the play intent in a service PendingIntent; callers pass a fresh requestCode because
     * PendingIntents whose intents differ only in extras would otherwise match one another, so a
     * second track could reuse the first one's intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
            String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, the title when non-empty, and a nested
     * PendingIntent wrapping the manager's load intent for "Podcast28935_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
            String trackTitle)
    {
        Intent playIntent = new Intent("com.ValraDex.modakeraMp3.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_ID", playlist.playlistId);
        playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28935_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
            playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast28935_PlaylistManager.createLoadIntent(context,
                "Podcast28935_playlist.json");
        playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return playIntent;
    }

    /**
     * Builds share text from an item: the title, then any album, artist and formatted date in
     * parentheses, then the URI, all wrapped in R.string.listening_to. For title "Ep 5", artist
     * "Bo" and URI "ep5.mp3" with no album or year, the inner text is "Ep 5 (Bo) ep5.mp3"; an
     * untitled item gives just its URI, and a null item gives an empty inner text.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; items separate with ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    android.text.format.DateUtils.FORMAT_SHOW_DATE
                                            | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    android.text.format.DateUtils.FORMAT_SHOW_DATE
                                            | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasYear)
                    {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                android.text.format.DateUtils.FORMAT_SHOW_DATE
                                        | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                title += audioItem.uri;
            }
            else
            {
                // Untitled items are labelled by their URI alone, or by an empty string when the
                // URI is null or empty.
                String location = audioItem.uri;
                title = "";

                if (location != null && location.length() > 0)
                    title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts it with a PLAY
     * intent, adding the stored resume position when the cache service has one. Nothing happens
     * while audioService is still null, which is why onServiceConnected and refreshList replay
     * pending auto-play requests after the connection exists.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is taken from the adapter, not the playlist, so a missing adapter means no item
        // and no playback.
        PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = podcastAdapter != null
                ? podcastAdapter.getItem(trackIndex)
                : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                // Resume position saved per URI by AudioServiceReceiver; only non-negative values
                // are sent as SEEK_TO.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0)
                    playIntent.putExtra("com.ValraDex.modakeraMp3.extra.SEEK_TO", seekTo);
            }

            // The intent is sent with startService before any binding, so playback starts even
            // when the bind below is still pending.
            startService(playIntent);
            titleView = null;

            // Binds with the same play intent when not yet bound, marking serviceBinding so
            // onStart does not bind again.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Second step of setting a ringtone, notification or alarm sound: remembers the request, and
     * when WRITE_EXTERNAL_STORAGE is missing asks for it, after a rationale dialog if the system
     * wants one, using type as the request code. When the permission is already held, it calls
     * setAsRingtone at once and clears the pending request.
     */
    @SuppressLint("NewApi")
    private void requestStoragePermissionAndSet(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int result)
                            {
                                switch (result)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionType as the request
                                        // code; it equals type, because this dialog is shown only
                                        // by this call.
                                        ActivityCompat.requestPermissions(Podcast28935.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionType);
                                        break;
                                    // Cancel, or any other button, drops the pending request, so a
                                    // later permission result does nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
        }
        else
        {
            // Maps type 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types;
            // any other type sets nothing but still clears the pending fields.
            switch (type)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Podcast28935_PlaylistManager to load the saved playlist JSON, passing maximumAge in
     * milliseconds as the age limit; PlaylistManagerReceiver handles the PLAYLIST_LOADED answer
     * and answers PLAYLIST_NOT_LOADED by expanding the playlist from resources.
     */
    private void loadPlaylist(long maximumAge)
    {
        Intent loadPlaylist = new Intent("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.LOAD", null, this,
                Podcast28935_PlaylistManager.class);

        loadPlaylist.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28935_playlist.json");
        loadPlaylist.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);

        startService(loadPlaylist);
    }

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        // Adopts the service's playlist instance when it has the same identity and is non-empty,
        // so the current index and player state match what is playing; when the service's playlist
        // is empty or missing, this playlist is pushed to it instead. A service holding a
        // different non-empty playlist is left as it is, and so is the local playlist.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.getCount() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoStart(false);

                        PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView
                                .getAdapter();
                        if (podcastAdapter != null)
                            podcastAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(false);
                }

                // The cache statuses depend on what the service plays, so a reconciliation pass
                // runs on every connection.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track from the launch intent wins over auto-playing the first track;
                // both requests are cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the bound cache service at "audio_cache.dat" and merges this podcast's
        // "Podcast28935_cache.dat" into it, gives it to the adapter, and starts a reconciliation
        // pass. The LOADED broadcast for either file name starts another pass in
        // AudioCacheServiceReceiver.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28935_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setAutoStart(false);

            PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastAdapter != null)
                podcastAdapter.setAudioCache(audioCacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // Without the cache service, the adapter is told to drop its cache reference.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            cacheApi = null;
            PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastAdapter != null)
                podcastAdapter.setAudioCache(null);
        }
    };

    /**
     * Fills the dialog 2 fields for a live stream or a failed metadata fetch and shows the dialog.
     * The work is posted to the handler so the dialog calls run on the UI thread whichever thread
     * reports. Artist, album and year are cleared so values from an earlier item cannot show,
     * because onPrepareDialog hides empty sections.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)

            handler.post(new Runnable()
            {
                public void run()
                {
                    // Dismisses progress dialog 3 before the info dialog appears.
                    removeDialog(3);

                    String properties = "";

                    // Stream properties are added only for a real result; StreamInfo.empty() is
                    // recognised by reference. A non-zero status gives the online text, then
                    // listener counts, peak, maximum and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;
                        // For title "Radio" and song "Tune" the dialog title becomes "Radio", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio".
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle += (newline + newline) + streamInfo.getSongTitle();

                        properties = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = properties;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(audioItem.uri);
                }
            });
    }

    /**
     * True for a non-null URI that differs from lastBadUrl; null always gives false.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Applies the mode to the service and the local playlist, and stores it as REPEAT_MODE in the
     * preferences file com.ValraDex.modakeraMp3.SoundBoardActivity. toastText is shown only when
     * non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        // The mode goes to the service even when it plays another playlist, and to the local
        // playlist even without a service.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.ValraDex.modakeraMp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and committed synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            if (toastText != null && toastText.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
    }

    /**
     * Applies the mode to the playlist, which the service plays in that order once it holds it,
     * with the same toast as setRepeatMode.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText)
    {
        // Unlike repeat mode, shuffle mode is neither stored in preferences nor sent to the
        // service here.
        if (playlist != null)
            playlist.shuffleMode = mode;

        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);

            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * One listener serves both buttons, telling OK from Cancel by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                this);

        confirmBuilder.setMessage(message);
        confirmBuilder.setPositiveButton(android.R.string.ok,
                listener);
        confirmBuilder.setNegativeButton(android.R.string.cancel,
                listener);

        confirmBuilder.setOnCancelListener(cancelListener);
        confirmBuilder.create().show();
    }

    /**
     * First step when the app cannot write system settings: on OK it opens the system screen for
     * this package with request code 50, and onActivityResult then resumes with
     * requestStoragePermissionAndSet if the permission was granted. Cancel or dismissal drops the
     * pending request.
     */
    @SuppressLint("NewApi")
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int result)
                    {
                        Intent manageWriteIntent = null;

                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                manageWriteIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteIntent.setData(
                                        Uri.parse("package:com.ValraDex.modakeraMp3"));

                                startActivityForResult(manageWriteIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist; that check also
     * guarantees audioService is non-null for the calls below. STATE_CHANGED redraws rows and
     * sizes the seek bar, POSITION_CHANGED stores the resume position and moves the bar, and ERROR
     * shows the message in the title view. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are received
     * but change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.STATE");
                int audioPlayer = intent.getIntExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                // The seek bar spans the track once it plays; dragging it seeks.
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                    seekBar.setOnSeekBarChangeListener(seekListener);
                }
                // The bar's range is the track duration, set only while the service reports
                // playing.
                if (audioService.isPlaying())
                    seekBar.setMax(audioService.getDuration());
            }
            else if ("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is remembered per episode, so the next play resumes there.
                if (audioCacheService != null && audioService.getCurrentItem() != null)
                    audioCacheService.setProgress(audioService.getCurrentItem().uri,
                            intent.getIntExtra("com.ValraDex.modakeraMp3.extra.SEEK_POSITION", 0));

                if (seekBar != null)
                {
                    // Progress and the time text come from the same SEEK_POSITION extra the cache
                    // stored above, defaulting to 0.
                    int seekPosition = intent.getIntExtra("com.ValraDex.modakeraMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeUtils.formatMillis(seekPosition));
                }
            }
            else if ("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ValraDex.modakeraMp3.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and loaded cache files redraw
     * the rows, a loaded file also starts a reconciliation pass, a deletion of one of this
     * playlist's files and any non-empty error are shown as long toasts. CANCELLED is received but
     * changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.modakeraMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromURI = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromURI);
            }
            else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");

                // The deletion toast appears only when the deleted URI is one of this playlist's
                // tracks.
                if (fromURI != null && fromURI.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromURI) != -1)
                    Toast.makeText(Podcast28935.this, R.string.downloaded_file_deleted,
                            android.widget.Toast.LENGTH_LONG).show();
            }
            else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.LOADED".equals(action))
            {

                String fileName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FILENAME");
                // Only the two cache files this activity selects and merges start a pass, so loads
                // for other podcasts are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast28935_cache.dat")))

                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                        .getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast28935.this, errorMessage,
                            android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, is
     * synced with the service and redrawn; a missing saved playlist triggers an expansion; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistActive = false;
                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                // Read before the playlist is replaced, so the new playlist keeps the shuffle mode
                // of the old one; repeat mode is always reset to OFF.
                ShuffleMode playlistShuffleMode = currentShuffleMode();

                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or holds this same one.
                if (audioService != null)
                    playlistActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist loadedPlaylist = Podcast28935_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // The order matters: updateServicePlaylist copies the service's current track
                    // and state into the new playlist before the list is redrawn and saved.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // animation stops even when no playlist arrived.
                boolean playlistActive = false;
                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                ShuffleMode playlistShuffleMode = currentShuffleMode();

                if (audioService != null)
                    playlistActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist loadedPlaylist = Podcast28935_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws for a name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Moves the service onto the freshly loaded playlist without losing its place. At both
         * call sites this.playlist is already loadedPlaylist, so the index copy runs only when the
         * service's playlist differs from it but has the same identity. The current item is found
         * by the service's index when that still points at the playing item, otherwise by item and
         * then by URI; for example, an episode that moved from index 4 to 5 after a refresh is
         * found at 5 and made current.
         */
        private void updateServicePlaylist(Playlist loadedPlaylist)
        {
            if (audioService != null && loadedPlaylist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    Playlist.ensureLoaded();

                    if (!servicePlaylist.isEqualTo(playlist))
                    {
                        // The service plays another playlist; leave it alone
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                            return;

                        int seekTrack = servicePlaylist.getCurrentIndex();
                        AudioItem seekItem;

                        // A service index of -1, or one whose item is no longer the service's
                        // current item, falls back to searching the loaded playlist.
                        if (seekTrack == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(seekTrack),
                                        audioService.getCurrentItem()))
                        {
                            seekTrack = -1;

                            seekItem = audioService.getCurrentItem();
                            if (seekItem != null)
                            {
                                seekTrack = loadedPlaylist.indexOfItem(seekItem);
                                if (seekTrack == -1)
                                    seekTrack = loadedPlaylist.indexOfUri(seekItem.uri);
                            }
                        }

                        // A search that finds nothing leaves -1, which fails isValidIndex, so the
                        // loaded playlist keeps its own current index.
                        if (loadedPlaylist.isValidIndex(seekTrack))
                            loadedPlaylist.setCurrentIndex(seekTrack);
                    }

                    // Player state is copied whenever the service has a playlist, even if it was
                    // already equal, so the context menu sees the real state.
                    loadedPlaylist.playerState = audioService.getPlayerState();
                }

                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    // Brings the cache entries in line with the files on disk and the current playback state
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object>
    {
        public CacheSyncTask()
        {
        }

        /**
         * Reconciles each playlist item that has a cache entry: a kept entry whose file vanished
         * loses its keep flag, and a downloaded entry gets kept or reset to NONE depending on
         * whether its file exists. With a service it also starts queued downloads when connected,
         * marks stale PLAYING or STREAMING entries STOPPED, and stamps the current item PLAYING,
         * STREAMING or PAUSED. The result is a Boolean telling onPostExecute whether anything
         * changed; cancellation stops the loop between items.
         */
        protected Object doInBackground(Object... dummy)
        {
            // Read once: onStop nulls the field while this pass, or an earlier one, still runs.
            final AudioCacheService audioCacheService = Podcast28935.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                boolean changeMade = false;

                // Refreshed on every pass, which is how the context menu learns whether downloads
                // are currently allowed.
                downloadOptionsEnabled = ConnectivityChecker.isDownloadAllowed();
                boolean connected = ConnectivityChecker.isConnected();

                if (audioService != null)
                {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Only a service holding this playlist supplies a current item; otherwise
                    // AudioItem.empty() is compared, and the status stamping below needs
                    // playlistActive anyway.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int audioCount = playlist.getCount();

                    for (int ii = 0; ii < audioCount; ii++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(ii);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {

                                    boolean hasFile = audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService
                                                    .getFilePath(uri)).exists();

                                    if (!hasFile)
                                    {
                                        audioCacheService.setKeep(uri, false);
                                        changeMade = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {

                                    boolean hasFile = audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService
                                                    .getFilePath(uri)).exists();
                                    if (hasFile)
                                        audioCacheService.setKeep(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    changeMade = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.status;

                                // Queued items start downloading only while connected, and only
                                // for remote, non-live sources, matching the checks on the
                                // download menu entries.
                                if (connected && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.source.isLive())
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                }

                                else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                {

                                    // An entry still marked as playing or streaming for an item
                                    // the service is not playing is set to STOPPED.
                                    if (!playlistActive || !isCurrent)
                                    {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changeMade = true;
                                    }
                                }
                            }

                            if (playlistActive && isCurrent)
                            {
                                // While the current item plays or is paused, its status is written
                                // on every pass and changeMade is set, so each pass redraws the
                                // list.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);

                                    changeMade = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changeMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file reconciliation runs; playback statuses are
                    // left untouched.
                    int audioCount = playlist.getCount();

                    for (int ii = 0; ii < audioCount; ii++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(ii);
                        if (audioItem != null)
                        {
                            String audioFrom = audioItem.uri;

                            if (audioCacheService.hasItem(audioFrom))
                            {
                                CacheItem audioCache = audioCacheService.getItem(audioFrom);

                                if (audioCache.cached)
                                {

                                    boolean hasFile = audioCacheService != null
                                            && audioCache.fileName != null
                                            && audioCache.fileName.length() > 0
                                            && new File(audioCacheService
                                                    .getFilePath(audioFrom)).exists();
                                    if (!hasFile)
                                    {
                                        audioCacheService.setKeep(audioFrom, false);
                                        changeMade = true;
                                    }
                                }
                                else if (audioCache.status == CacheItem.CacheState.DOWNLOADED)
                                {

                                    boolean hasFile = audioCacheService != null
                                            && audioCache.fileName != null
                                            && audioCache.fileName.length() > 0
                                            && new File(audioCacheService
                                                    .getFilePath(audioFrom)).exists();
                                    if (hasFile)
                                        audioCacheService.setKeep(audioFrom, true);
                                    else
                                        audioCacheService.setStatus(audioFrom, CacheItem.CacheState.NONE);

                                    changeMade = true;
                                }
                            }
                        }
                    }
                }
                return changeMade;
            }

            // No playlist or no cache service means there was nothing to reconcile.
            return false;
        }

        protected void onCancelled()
        {
        }

        /**
         * Called only when the pass was not cancelled, so arg is the Boolean returned by
         * doInBackground; rows are redrawn only when something changed and the list view exists.
         */
        protected void onPostExecute(Object arg)
        {
            Boolean changeMade = (Boolean) arg;

            if (!isCancelled() && changeMade && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshInProgress, and onCreateOptionsMenu starts the animation once the item is
     * found.
     */
    @SuppressWarnings("deprecation")
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the animation.
     */
    @SuppressWarnings("deprecation")
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    /**
     * Rebuilds the playlist from the four resource arrays through Podcast28935_PlaylistManager. An
     * empty playlist carrying the id, modes and episode-screen class is parked in the manager
     * first, and the manager is asked to save after expanding; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status ends the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28935_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.playlistId = "Podcast28935/podcast_playlist_3";
        playlistBuilder.creationMode = CreationMode.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.ValraDex.modakeraMp3.Podcast28935_Episode";

        Podcast28935_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28935_track_files);

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28935_track_titles);

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28935_track_descriptions);

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28935_track_types);

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28935_playlist.json");

        expandIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist and cache, starts a
     * reconciliation pass when the cache service is bound, restores the saved scroll position, and
     * then runs a pending auto-play. An explicit track wins over the first track, and both are
     * consumed on the first call that has a playlist and a service.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        boolean playlistActive = false;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast28935));
        }
        else
        {
            PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (podcastAdapter != null)
            {
                podcastAdapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    podcastAdapter.setAudioCache(audioCacheService);
            }
        }

        // A playlist that arrives after the cache service is reconciled with it too.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; with the
                // service paused on this playlist, or playing anything, the request is dropped. An
                // explicit track is forgotten either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive)
                    playTrack(0);
            }
            else
                return;

            autoPlayFirst = false;
        }
    }

    /**
     * Fallback order: the local playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode()
    {
        ShuffleMode current = null;

        if (current == null)
            if (playlist != null)
                current = playlist.shuffleMode;
            else if (audioService != null)
                current = audioService.getShuffleMode();
            else
                current = ShuffleMode.SEQUENTIAL;

        return current;
    }

    /**
     * Scrolls to the row index stored under "listIndex" in this activity's private preferences, or
     * row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row (or 0 when none is fully visible) plus the playlist's
     * player state and current track, committed synchronously; nothing is written until the layout
     * manager exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", String.valueOf(playlist.playerState));
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The time view is looked up once and kept; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist is
     * parked in the manager for that screen, which starts after AdManager's interstitial step.
     */
    @Override
    public void onItemClicked(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        Intent detailIntent = new Intent(this, Podcast28935_Episode.class);
        // CLEAR_TOP brings an episode screen already in the task to the front instead of stacking
        // another copy.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        detailIntent.putExtra("TRACK_INDEX", trackIndex);

        Podcast28935_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, detailIntent));
    }

    /**
     * Builds the row context menu. Each entry's item id is the track index and its group id is the
     * action: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, 4 share. onContextItemSelected switches on that group id.
     * Without a bound cache service only the share entry can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            // Remote tracks without a downloaded copy get the download and stream options
            boolean isRemoteUncached = audioItem != null && audioItem.isRemote()
                    && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri);

            if (isRemoteUncached)
            {
                if (downloadOptionsEnabled)
                {
                    CacheItem.CacheState downloadState;
                    // For status NONE both download entries appear; STREAMING offers only the
                    // plain download, since the track is already playing; QUEUED, DOWNLOADING,
                    // DOWNLOADED and PLAYING offer neither.
                    boolean canDownload = audioCacheService != null
                            && (downloadState = audioCacheService
                                    .getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;

                    if (canDownload)
                    {
                        boolean notStreaming = audioCacheService
                                .getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING;

                        if (notStreaming)
                            menu.add(11, trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);

                        menu.add(12, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                boolean isCaching = audioCacheService != null
                        && audioCacheService.getStatus(audioItem.uri)
                                == CacheItem.CacheState.DOWNLOADING;

                if (isCaching)
                    menu.add(13, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);

                CacheItem.CacheState streamState;
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = audioCacheService != null
                        && (streamState = audioCacheService
                                .getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;

                if (canStream)
                    menu.add(14, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stream);

                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (isCurrentTrack && audioService.isPlaying())
                    menu.add(16, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);

                // For the current track, stop appears while it plays or is paused and rewind when
                // its position is past 0; for other tracks rewind appears when a resume position
                // above 0 is stored.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(18, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
            }
            else
            {
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                // This branch reads the player state stored in the playlist rather than asking the
                // service.
                AudioService.PlayerState playerState = playlist.playerState;

                // Play is offered for every track except the current one while it is Playing;
                // pause also covers Preparing, and stop anything but Stopped.
                if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing)
                    menu.add(15, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_play);

                if (isCurrentTrack)
                {
                    if (playerState == AudioService.PlayerState.Playing
                            || playerState == AudioService.PlayerState.Preparing)
                        menu.add(16, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_pause);

                    if (playerState != AudioService.PlayerState.Stopped)
                        menu.add(17, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(18, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);

                // Delete is offered only for tracks whose file the cache reports as downloaded.
                if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
                    menu.add(19, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_delete);
            }
        }

        if (shareMenuEnabled)
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the R.array.activity_000_classes string array.
        Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checked by the shared helper with the "material" argument.
        return activityHelper.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the app can now write settings and a request is pending,
     * the ringtone chain moves on to the storage permission; otherwise the request is dropped. The
     * base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons: play, pause and stop always go to the service as intents; previous and
     * next go to the service only while it holds this playlist and otherwise just move the local
     * current index; the two indicators cycle shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {

                // Hands this playlist to the service and starts at its current index, or at 0 when
                // there is no playlist or no current track.
                if (audioService != null)
                {
                    // Play always takes over the service with this playlist, starting at its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);

                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {

                    // With the service on another playlist, only the highlighted row changes;
                    // nothing starts playing.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {

                    playlist.moveToNext(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu picks, where the item id is the track index and the group id the action
     * chosen in onCreateItemContextMenu. Handled groups return true, and groups without a case go
     * to the base class. Service actions that need an intent collect it in serviceIntent and send
     * it once at the end.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();

            // Group 6 opens progress dialog 3; its onPrepareDialog starts the metadata fetch for
            // the item stored here.
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent serviceIntent = null;
            boolean playlistActive = false;

            switch (groupId)
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // On API 23 and later without write-settings permission the chain is:
                        // requestWriteSettingsPermission, the system screen, onActivityResult with
                        // code 50, requestStoragePermissionAndSet, the runtime permission prompt,
                        // onRequestPermissionsResult with code 1, then setAsRingtone.
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String shareData = buildTrackLabel(audioItem);

                                // When the label is empty, the share text falls back to the app
                                // name inside the same listening_to string.
                                if (shareData.length() == 0)
                                    shareData = getString(R.string.listening_to,
                                            getString(R.string.app_name));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        android.widget.Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    android.widget.Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Download and play: a play PendingIntent with a fresh request code is handed to
                // the download so the track can play when the download finishes. With the cache
                // service bound it is passed straight to startDownload; otherwise a DOWNLOAD
                // intent carries the URI, the autoplay flag and that PendingIntent.
                case 11:
                {
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);

                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadServiceIntent = new Intent(
                                        "com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadServiceIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra(
                                        "com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadServiceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case 12:
                {
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        // Without a bound cache service the download is requested by intent, sent
                        // at the end of this method; with one bound the download starts directly.
                        if (audioCacheService == null)
                        {
                            serviceIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                    break;
                }

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                // Stream and play both go through playTrack; the service is given the same track
                // index either way.
                case 15:
                    playTrack(trackIndex);
                    serviceIntent = null;

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 16:
                    // Pause and stop reach the service only for the current track of a playlist
                    // the service holds; otherwise no intent is built.
                    playlistActive = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playlistActive && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoStart(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                    }
                    break;

                case 17:
                    playlistActive = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playlistActive && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoStart(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                    }
                    break;

                // Rewind on the current track of the active playlist seeks to 0 and clears the
                // stored resume position; on any other track it only clears the stored position,
                // and only when the cache service is bound. Rows are redrawn only when one of
                // these happened.
                case 18:
                    boolean doRewind = false;
                    if (audioService != null && playlist != null)
                    {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            doRewind = true;

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            doRewind = true;
                        }

                        if (doRewind)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case 19:
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioItem != null)
                    {
                        // Without a bound cache service deletion goes by intent; with one bound
                        // the file is deleted directly.
                        if (audioCacheService == null)
                        {
                            serviceIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI",
                                    audioItem.uri);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            serviceIntent = null;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (serviceIntent != null)
                startService(serviceIntent);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play extra, then
     * picks the playlist source. If the manager is idle, an expandable playlist is loaded (with
     * maximum age 0 when the info dialog was showing or a fetch was pending) and any other
     * playlist is built from resources and shown at once. If the manager is busy, its broadcast
     * will deliver the playlist, so only the refresh flags and animation are set.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28935_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved from the theme's colorPrimary only on first use.
        if (themeColor == -1)
            themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending metadata fetch counts as a showing dialog when choosing the playlist's
            // maximum age.
            savedShowingTrackInfo = savedShowingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // Read before the playlist is built, because refreshList and onServiceConnected
            // consume it.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast28935_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28935_track_types, R.array.Podcast28935_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : Podcast28935_PlaylistManager.DEFAULT_VALID_PERIOD_MILLISECS);
            }
            else
            {
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.playlistId = "Podcast28935/podcast_playlist_3";
                PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Podcast28935_track_files,
                        R.array.Podcast28935_track_titles,
                        R.array.Podcast28935_track_descriptions,
                        R.array.Podcast28935_track_types);
                resourceBuilder.creationMode = CreationMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.ValraDex.modakeraMp3.Podcast28935_Episode";

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start the refresh flags are worked out from the resources; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28935_track_types,
                        R.array.Podcast28935_track_files);

            if (Podcast28935_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK button or cancel clears showingTrackInfo so it
     * is not reopened after recreation. Dialog 3 is an indeterminate progress dialog; cancelling
     * it cancels the running metadata task and dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(
                        this);

                infoBuilder.setTitle(R.string.track_info_dialog_title);
                infoBuilder.setView(trackInfoView);

                infoBuilder.setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        });

                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = infoBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling does nothing more while no task is running.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share item unless shareActionVisible and keeps the refresh item only when
     * needRefresh is set; a refresh animation requested before the menu existed is started here.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        boolean shown = false;

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        shown = super.onCreateOptionsMenu(inflater, menu, true);
        return shown;

    }

    /**
     * A delayed ad load reloads the same content ad container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and clears the service reference; bindings and receivers
     * were already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions: jump to the playing episode, preferences, repeat and shuffle modes
     * without toasts, share, stop and refresh. Unhandled items, and repeat items chosen while
     * there is no playlist, go to the base class.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // The episode screen opens only when the service holds this playlist and it has a
            // current track; otherwise a "no current track" toast appears.
            case R.id.goto_current_track:
            {
                int currentTrack = 0;
                boolean playlistActive = false;

                if (playlist != null && audioService != null)
                {
                    playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (playlistActive && currentTrack != -1)
                {
                    Intent detailIntent = new Intent(this, Podcast28935_Episode.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    detailIntent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast28935_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(detailIntent);
                }
                else
                    Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG)
                            .show();

                consumed = true;
            }
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);

                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_on:
                consumed = true;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                consumed = true;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Share text prefers the service's now-playing text, unless it is empty or equals
            // R.string.no_track, followed by the current item's URI. Without a current service
            // track it falls back to buildTrackLabel of the playlist's current item, and finally
            // to the app name.
            case R.id.share:
                String shareData = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track));

                    if (hasTitle)
                    {
                        shareData = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (shareData.length() > 0)
                            shareData += " ";

                        shareData += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareData = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareData.length() == 0)
                    shareData = getString(R.string.listening_to, getString(R.string.app_name));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                startActivity(shareIntent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                consumed = true;
                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll position and player state even when the activity is killed
        // later without onStop.
        saveListState();

        configurationChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding every section whose text is empty and
     * restoring the description's scroll. Dialog 3 starts the fetch for pendingTrackInfoItem: live
     * streams use RemoteInfoTask, assets AssetInfoTask and other sources HttpMetadataTask. Both
     * paths end in showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {

                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows R.string.track_has_no_title.
                    String titleValue = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    titleText.setText(titleValue);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                // Live streams are queried remotely unless the URI equals lastBadUrl, in which
                // case an empty StreamInfo is shown at once.
                if (audioItem.source.isLive())
                {
                    // A live stream whose URI matches lastBadUrl skips the remote fetch and shows
                    // the dialog with only title and description.
                    if (differsFromLastBad(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;

                        RemoteInfoTask.Listener remoteListener = new RemoteInfoTask.Listener()
                        {
                            public void onError(String streamUrl, int code)
                            {
                                // A stream that failed with these codes is not asked again
                                if ((code == RemoteInfoTask.ERROR_FORMAT) || (code == RemoteInfoTask.ERROR_CONNECTION))
                                    lastBadUrl = streamUrl;
                            }

                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        RemoteInfoTask remoteTask = new RemoteInfoTask(
                                remoteListener);
                        metadataTask = remoteTask;

                        remoteTask.execute(audioItem.uri);
                    }
                    else
                        showTrackInfo(audioItem, StreamInfo.empty());
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoListener resultCallback = new TrackInfoListener()
                    {
                        // Dismisses the progress dialog, copies artist, album and year (empty when
                        // no info came back), saves list state and opens dialog 2; a failure only
                        // shows a toast.
                        public void onInfoLoaded(TrackInfo info)
                        {
                            removeDialog(3);
                            stopRefreshAnimation();
                            trackInfoTitle = audioItem.title;
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            refreshList();
                            showingTrackInfo = true;
                            saveListState();
                            showDialog(2);
                        }

                        public void onTaskFailed(Exception exception)
                        {
                            removeDialog(3);
                            Toast.makeText(Podcast28935.this, R.string.unable_to_get_track_info,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    };

                    // Assets are opened through the asset manager; a playlist folder is prefixed,
                    // so folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
                        metadataTask = assetTask;
                        try
                        {
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            assetTask
                                    .execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HttpMetadataTask httpTask = new HttpMetadataTask(
                                resultCallback);
                        metadataTask = httpTask;

                        httpTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is dismissed and a toast shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(
                                    Podcast28935.this, R.string.no_current_track,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The go-to-current-track item is visible only while the service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean isPlaying = false;

            if (playlist != null && audioService != null)
            {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrack = playlist.getCurrentIndex();
                isPlaying = isPlaying && currentTrack != -1;
            }

            gotoCurrentItem.setVisible(isPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions; a grant sets
     * the sound for the stored track and a denial sets nothing. The pending request is cleared in
     * every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist the manager's saved status decides the refresh: EXPANDED expands
     * from resources again, SAVED reloads the file with the default age limit, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast28935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(Podcast28935_PlaylistManager.DEFAULT_VALID_PERIOD_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate restores; the description scroll offset is read from the dialog only
     * while it is showing, and the pending fetch item only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reloads the play mode, binds the player service and starts and binds the cache service when
     * they are neither bound nor binding, re-selects and merges the cache files when the cache
     * service is already bound, and registers the four receivers once each with the local
     * broadcast manager. onStop undoes each of these.
     */
    @SuppressWarnings("static-access")
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.ValraDex.modakeraMp3.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent startIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE
                    | AudioCacheService.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28935_cache.dat");
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.ValraDex.modakeraMp3.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ValraDex.modakeraMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ValraDex.modakeraMp3.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter(
                    "com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerFilter.addAction("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.broadcast.ERROR");

            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, managerFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Podcast28935_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The pass is cancelled before unbinding, though doInBackground still holds its own copy
        // of the cache reference.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (podcastAdapter != null)
            podcastAdapter.setAudioCache(null);

        // Asks for the cache to be saved while the service reference is still held; it is cleared
        // just below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parks the current playlist in the manager and asks it to write "Podcast28935_playlist.json";
     * the manager reads the parked playlist, so the order of these two steps matters.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ValraDex.modakeraMp3.Podcast28935.PlaylistManager.action.SAVE", null, this,
                Podcast28935_PlaylistManager.class);

        saveIntent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Podcast28935_playlist.json");

        Podcast28935_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * True only when the service is known and holds a playlist with the same identity as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is remembered even when the title view is missing, so onCreate can re-apply it
     * after recreation.
     */
    private void setStatusText(String statusValue)
    {
        statusText = statusValue;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusValue);
    }

    /**
     * Write-settings permission exists from API 23; earlier versions are treated as always
     * allowed.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= 23)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Asks SetRingtoneService to install the track as a ringtone, notification or alarm sound,
     * passing the item, the playlist folder and the type. It refuses with a toast when external
     * storage is not mounted, there is no playlist, the index is invalid, or the track is a live
     * stream. A device without telephony can set notification and alarm sounds but not a ringtone.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                android.widget.Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);

                        ringIntent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_ITEM", audioItem);

                        ringIntent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringIntent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG)
                        .show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone have names; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeName);
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts, so read-only or shared storage is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName()
    {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
}
