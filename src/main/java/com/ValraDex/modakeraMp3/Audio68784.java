/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and drives a bound
 * AudioService. Transport buttons, the seek bar, list taps and menu items become service intents
 * or playlist changes, and the service's local broadcasts update the title, times and buttons in
 * return. Expandable playlists are loaded, expanded and saved as a JSON file by
 * Audio68784_PlaylistManager, through started-service intents and a static hand-off of the
 * playlist; its broadcasts replace currentPlaylist and reconcile it with the service in
 * mergePlaylists, while other playlists are built straight from resource arrays in onCreate.
 * Service binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService and the views may be null at many points and many methods check for that. A
 * per-track context menu leads to track info fetched in the background behind a progress dialog,
 * to ringtone setting behind write-settings and storage permission steps, and to sharing.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance serves as the click listener for the transport buttons and as the item-click and
 * context-menu listener for the adapter interfaces it implements. All user actions therefore
 * arrive here and are routed by view id, menu group id or item position.
 */
public class Audio68784 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
    PodcastListAdapter.AdapterListener, PodcastListAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance; in the code here only isParentReachable uses it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private LocalBroadcastManager broadcastManager;
  /**
   * Dark swatch color from onToolbarSwatchReady, painted behind the transport controls; it stays 0
   * until a swatch other than -1 arrives.
   */
  private int toolbarColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Text last passed to setTrackTitle. It is saved and restored with the instance state, and
   * several paths compare it with the no_track string to decide whether a title may be replaced or
   * cleared.
   */
  private String statusText;
  /**
   * Bound audio service, set in audioConnection.onServiceConnected and cleared in onDestroy; null
   * before the first connection, so every use checks it first.
   */
  private AudioService audioService;
  /**
   * Cache service, assigned only in cacheConnection.onServiceConnected. While it is null, the
   * context-menu cache actions fall back to started-service intents and CacheSyncTask skips all
   * its work.
   */
  private AudioCacheService audioCache;
  private AudioCacheApi cacheApi;
  private boolean cacheBound;
  /**
   * The playlist this screen shows. onServiceConnected may replace it with the service's own
   * instance when both describe the same playlist; after that, changes made here, such as the
   * shuffle order or current index, are seen by the service too.
   */
  private Playlist currentPlaylist;
  /**
   * Background reconciliation of cache entries; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Content view of the track info dialog (id 2). onCreateDialog inflates a new one every time it
   * creates the dialog, and onPrepareDialog fills it from the trackInfo fields below.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info text. It is captured in onSaveInstanceState while the
   * dialog is up and reapplied in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the info dialog's OK button or a cancel. It decides whether
   * onSaveInstanceState captures the scroll offset and whether onPrepareDialog fills the view.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for the progress dialog (id 3). It is set before
   * showDialog(3) and cleared when the fetch ends or is cancelled. It is saved as a parcelable
   * only when non-null, so finding it after recreation means a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * Fetch running for pendingItem, kept so that onDestroy and the progress dialog's cancel
   * listener can cancel it.
   */
  MetadataTask metadataTask;
  /**
   * Live stream URL whose last info request failed with a format or connection error. A later info
   * request for the same URL skips the network and shows empty stream info. It is written from the
   * task's error callback, hence volatile.
   */
  volatile String lastBadUrl;
  /**
   * Ringtone request carried across the write-settings and storage-permission steps: 1 for
   * ringtone, 2 for notification, 3 for alarm, with pendingTrackIndex naming the track. A value of
   * -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * Whether the playlist comes from Audio68784_PlaylistManager (load, expand, save to file) rather
   * than being built straight from resource arrays. It is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both the playlist and the service are available. onCreate resets
   * it to false, and the autoplay paths clear it after use.
   */
  private boolean autoPlayFirst;
  /**
   * Set when the framework retains a non-configuration instance, and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Refresh menu item, or null before the options menu exists or after the refresh action is
   * removed. While it is null, startRefreshProgress records the request in startProgressWhenReady
   * instead of acting.
   */
  private MenuItem refreshItem;
  /**
   * Deferred refresh-progress request, applied by onCreateOptionsMenu once refreshItem exists; it
   * is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is set true only on the
   * expandable-playlist paths.
   */
  private boolean needRefreshAction;
  /**
   * Passed to StationNames.get to build the fallback share text; nothing here changes it from -1.
   */
  int stationId = -1;

  /**
   * Created on the thread that builds the activity, the main thread, and used to post dialog
   * changes from fetch callbacks back onto it.
   */
  private final Handler handler = new Handler();

  /**
   * Reused by showToast so that a new message replaces the text already on screen.
   */
  private Toast toast = null;

  /**
   * Both colors are replaced by applyToolbarColor at the end of onCreate, and again whenever a
   * toolbar swatch arrives.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * serviceBinding becomes true when bindService is called and stays true after connecting;
   * serviceBound becomes true on connection. onStart binds only when both are false, and onStop
   * unbinds when either is true, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the context-menu entries and their actions; the ringtone entry also needs
   * telephony.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Phase of the blinking current-time text, flipped on every blinker tick.
   */
  private boolean blinkVisible = false;

  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
   * It is played once the service and playlist are ready and then reset to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio68784_activity_title);

    // The transport controls come from a ViewStub, which has to be inflated before the button
    // lookups below because those search the inflated layout.
    ViewStub anchor = (ViewStub)findViewById(R.id.music_controls);
    if (anchor != null) {
      anchor.setLayoutResource(R.layout.music_controls);
      anchor.setInflatedId(-1); // Keep the inflated layout's own view ID
      if (anchor.inflate() == null) {
        anchor.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached because updatePlayPauseButtons toggles their visibility; the other
    // buttons only need this activity as their click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler: it is used without a null check here and in many
    // later methods.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the saved state held a pending info fetch; together with showingTrackInfo it
    // changes the maximum age of the playlist load below.
    boolean gettingTrackInfo = false;

    // Retrieve state and status
    if (savedInstanceState != null) {
      // Every key read here is written by onSaveInstanceState under the same name, LastBad7Html
      // included, so the two lists must change together.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Shown again right away so the title survives recreation before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra gives -1, which updatePlaylistView and onServiceConnected both treat as no
      // autoplay request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // A load or expansion already running in the manager is not restarted. Its result arrives
    // through PlaylistManagerReceiver once that receiver is registered in onStart.
    if (Audio68784_PlaylistManager.isLoadingOrExpanding(this)) {
      // The expandable flag is computed here only on first creation; after recreation the saved
      // flag is kept.
      if (savedInstanceState == null) {
        // First create of activity
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio68784_track_types, R.array.Audio68784_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows refresh progress; before the menu exists this only sets startProgressWhenReady.
      if (Audio68784_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    } else {
      // No manager work is in progress. Expandable playlists are loaded from the JSON file, and
      // the others are built synchronously from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio68784_track_types, R.array.Audio68784_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Maximum age passed to the load: 0 while a track info dialog is shown or being fetched,
        // otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
        startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // startPlaylistExpand gives the same playlist id.
        builder.playlistId = "Audio68784/playlist_0";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio68784_track_files,
            R.array.Audio68784_track_titles, R.array.Audio68784_track_descriptions, R.array.Audio68784_track_types);
        resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        // currentPlaylist and audioService are still null at this point, so both resolve methods
        // return the stored preference or its default (SEQUENTIAL, OFF).
        resourceBuilder.shuffleMode = resolveShuffleMode();
        resourceBuilder.repeatMode = resolveRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        currentPlaylist = resourceBuilder.build();
        // The service is not bound yet, so this only sets the adapter and the scroll position;
        // autoplay waits for onServiceConnected.
        updatePlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // onDelayedAdLoad repeats this same call.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // lastRotation keeps -1 when no default display is returned.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's primary color as the active tint.
    applyToolbarColor(-1);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.checkParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int darkColor, int lightColor) {
    // -1 means no dark swatch: the controls keep their background and toolbarColor keeps its
    // previous value.
    if (darkColor != -1) {
      toolbarColor = darkColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    // The light swatch becomes the active tint; a -1 here again falls back to the theme color
    // inside applyToolbarColor.
    applyToolbarColor(lightColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio68784_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Empty body: the superclass implementation is not called, so leaving the screen triggers
   * nothing here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored only when present, so that onCreate can tell from a null read that no fetch was
    // pending.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live dialog view only while it is shown; otherwise the
    // key is absent and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // onPause clears this flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binding creates the service if needed, and the flags keep a second onStart from binding
    // twice. The connection callback then fills audioService.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ValraDex.modakeraMp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up audio receiver
    if (audioReceiver == null) {
      // Each receiver is registered with the local broadcast manager only when its field is null,
      // and onStop unregisters it and nulls the field, so registrations pair up across start and
      // stop cycles.
      IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED");
      filter.addAction("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.ValraDex.modakeraMp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Set up ringtone receiver
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Set up playlist receiver
    if (playlistReceiver == null) {
      // Manager results for this playlist: loaded, not loaded (which starts an expansion), saved,
      // expanded, and error.
      IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the service connects this shows the idle state: a disabled seek bar, 0:00 times and
    // the no_track title.
    updateSeekBar();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the list's scroll position and the playlist's player state and index each time the
    // screen leaves the foreground.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists react here. The manager's stored status picks a new expansion
    // (EXPANDED) or a load with a one-day maximum age (SAVED); any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio68784_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24L * 60L * 60L * 1000L); // 1 day in milliseconds
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager reports that saving or expanding is already in progress.
    if (playlistExpandable && !Audio68784_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }

    // Cancelled here; doInBackground checks isCancelled between playlist items.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both flags are reset here because unbindService does not trigger onServiceDisconnected.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so that the next updateSeekBar and setTrackTitle calls look the views up again.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady, so a menu created later does not restart the progress.
    stopRefreshProgress();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows the track info. Each optional field has a heading, a divider line and a text
    // view; all three are shown together when the field is non-empty and set to GONE otherwise.
    if (id == 2) {
      // Track info dialog
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A null or empty title shows the track_has_no_title string instead.
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved offset is restored only inside this branch, so it applies only when a
            // description is shown. Posting the scroll lets it run after the new text has been
            // laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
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
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Getting track info
      final AudioItem item = pendingItem;
      // Dialog 3 doubles as the trigger for the fetch. Live streams go through RemoteInfoTask,
      // assets through an AssetFileDescriptor, and everything else through HTTP. Every path ends
      // in showTrackInfo, which closes this dialog and opens dialog 2, or in showTrackInfoFailure.
      if (item != null) {
        if (item.source.isLive()) {
          // A live URL that equals lastBadUrl skips the network request and shows empty info
          // straight away.
          if (differsFromLastBad(item.uri)) {
            RemoteInfoTask.Listener streamInfoListener = new RemoteInfoTask.Listener() {
              @Override
              public void onStreamInfo(StreamInfo info) {
                showTrackInfo(item, info, null);
              }

              @Override
              public void onError(String streamUrl, int code) {
                // An unreachable or non-SHOUTcast server is not asked again.
                if (code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_CONNECTION) {
                  lastBadUrl = streamUrl;
                }
                showTrackInfoFailure();
              }
            };
            // Kept in metadataTask so the progress dialog's cancel listener or onDestroy can
            // cancel it.
            RemoteInfoTask remoteTask = new RemoteInfoTask(streamInfoListener);
            metadataTask = remoteTask;
            remoteTask.execute(item.uri);
          } else {
            showTrackInfo(item, StreamInfo.empty(), null);
          }
        } else {
          TrackInfoListener trackInfoListener = new TrackInfoListener() {
            @Override
            public void onInfoLoaded(TrackInfo tags) {
              showTrackInfo(item, StreamInfo.empty(), tags);
            }

            @Override
            public void onTaskFailed(Exception exception) {
              showTrackInfoFailure();
            }
          };
          // Assets are opened through AssetManager.openFd, with the playlist folder as a prefix
          // when it is set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
            metadataTask = assetTask;
            try {
              String assetPath = item.uri;
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, StreamInfo.empty(), null);
                  }
                });
              }
            }
          } else {
            // Any item that is neither live nor an asset is fetched by its URI.
            HttpMetadataTask httpTask = new HttpMetadataTask(trackInfoListener);
            metadataTask = httpTask;
            httpTask.execute(item.uri);
          }
        }
      } else {
        // No item to fetch: the progress dialog is removed on a later handler turn, after this
        // preparation has finished.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // Cancels any running fetch and clears the references to it, to the pending item and to the
    // service.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    // the permission is now granted, the saved ringtone request goes on to the storage-permission
    // step; otherwise it is dropped.
    if (requestCode == 50) {
      // Returning from the write settings screen
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 match the ringtone types stored by requestStoragePermission. A denial
    // only leads to the pending request being cleared, which happens below for every code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the playlist file, passing the maximum age in milliseconds.
   * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * starts an expansion.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.LOAD", null, this, Audio68784_PlaylistManager.class);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Audio68784_playlist.json");
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
   * playlist built with only the id, creation mode, shuffle and repeat modes and owner is handed
   * over through the manager's static setter before the service starts. The PLAYLIST_EXPANDED
   * broadcast later delivers the result.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68784_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.playlistId = "Audio68784/playlist_0";
    expander.creationMode = Playlist.CreationMode.AUTOMATIC;
    expander.shuffleMode = resolveShuffleMode();
    expander.repeatMode = resolveRepeatMode();
    expander.ownerName = getClass().getName();
    Audio68784_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68784_track_files);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68784_track_titles);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68784_track_descriptions);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68784_track_types);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Audio68784_playlist.json");
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshProgress();
  }

  /**
   * Gives currentPlaylist to the list and restores the scroll position; if the service is bound,
   * it also handles a pending autoplay request.
   */
  private void updatePlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as item and context-menu listener;
    // later calls swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    restoreListIndex();

    // Autoplay when appropriate
    if (currentPlaylist != null && audioService != null) {
      // An explicit track index wins over autoPlayFirst. Playback starts only when the service is
      // stopped, or paused on a different playlist, so a track already playing or paused here is
      // not restarted. The request is consumed either way.
      if (autoPlayTrack >= 0) {
        boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
          playTrack(0);
        }
      } else {
        // With no autoplay request, this returns without touching autoPlayFirst.
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Named preference file holding the shuffle and repeat modes; the list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ValraDex.modakeraMp3.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Fallback order: the stored preference, then the playlist's mode, then the service's, then
   * SEQUENTIAL. The later steps apply only when loadShuffleMode returns null, which happens only
   * when no preferences object is returned.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode resolveRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (currentPlaylist != null) {
        repeatMode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
    // valueOf throw IllegalArgumentException.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw
    // IllegalArgumentException.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Scrolls to the first item recorded by saveListState, or to position 0 when nothing was saved.
   */
  private void restoreListIndex() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, for
      // example with an empty list, and that case is stored as 0.
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          // commit writes synchronously before returning.
          editor.commit();
        }
      }
    }
  }

  /**
   * SHUFFLE only changes the tint to activeColor and leaves the current drawable in place; every
   * other mode restores the shuffle icon with inactiveColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's, which may be the same
   * object. Shuffling reorders the activity's list first so that its order can be reused by the
   * service. The choice is saved under PLAYLIST_MODE, and a toast appears only for a non-empty
   * message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Share the activity's shuffle order with the service when the sizes match
        boolean copied = false;
        // The activity's order is copied when the service list is empty or the same size. For
        // example, an order of 10 entries is copied onto a 10-item service list, while a 12-item
        // service list shuffles itself instead.
        if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
            || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
          servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
          copied = true;
        }
        if (!copied) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu selections pass null and get no toast; the indicator button passes a message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon with the
   * active tint, and ALL_TRACKS shows the repeat icon with the active tint; the last
   * setColorFilter call decides the tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service receives the mode through its setter and the activity's playlist through its
   * field; the result is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True only when the service is bound and plays the same playlist as this screen. The receivers,
   * the seek bar and the transport buttons check it so that another playlist in the service does
   * not drive this screen.
   */
  private boolean isServicePlaylistActive() {
    return (audioService != null && currentPlaylist != null &&
      currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no separate write-settings grant, so it counts as granted.
   */
  private boolean canWriteSettings() {
    boolean granted;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(this);
    } else {
      granted = true;
    }
    return granted;
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A null manager counts as telephony-capable; only PHONE_TYPE_NONE makes this false, which
    // hides the ringtone entry and blocks setting a ringtone.
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Only MEDIA_MOUNTED counts; a read-only or absent medium returns false.
   */
  private static boolean isExternalStorageMounted() {
    String externalStorageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
  }

  /**
   * Needs the cache service and a non-empty name, then checks for a file at the path the service
   * gives for that name.
   */
  private boolean hasCachedFile(String fileName) {
    return audioCache != null && fileName != null && fileName.length() > 0
        && new File(audioCache.getFilePath(fileName)).exists();
  }

  /**
   * When the menu item is available, its action view is expanded now; otherwise the request is
   * stored and onCreateOptionsMenu applies it later.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar on every call, because onStop drops the reference. When the service
   * plays this playlist, it syncs the maximum, position, times and title and starts the one-second
   * progress ticks; otherwise it shows the idle state.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached yet, no status text exists, or
          // the text is no_track, so a title set by a broadcast is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int position = audioService.getCurrentPosition();
          // A position of -1 from the service means there is none, and both displays fall back to
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeUtils.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          position = audioService.getDuration();
          String totalDurationText = (position != -1) ? TimeUtils.formatMillis(position) : "0:00";
          setTotalTimeText(totalDurationText);
          if (audioService.isPlaying()) {
            // progressUpdater reposts itself every 1000 ms for as long as the service keeps
            // playing.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out the setProgress calls made by progressUpdater and the
            // receivers, so only dragging seeks. The seek is sent only while the service plays
            // this playlist.
            if (fromUser && audioService != null) {
              if (isServicePlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeUtils.formatMillis(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // NOP
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // NOP
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        // startBlinking acts only when the current-time view has already been looked up.
        startBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service
   * plays this playlist, play in every other case. For example, when the service is playing
   * another playlist, play is shown here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingThisPlaylist = (playing && isServicePlaylistActive());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is updated even when the view is missing, so the title is still saved and can be
   * shown once the view is found.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }


  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The playlist goes through the manager's static setCurrentPlaylist rather than the intent, so
   * it has to be set before the service starts. Completion arrives as PLAYLIST_SAVED, which the
   * receiver ignores.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.SAVE", null, this, Audio68784_PlaylistManager.class);
    intent.putExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.FILENAME", "Audio68784_playlist.json");
    Audio68784_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service object is taken from the binder. serviceBinding stays true after this, which
      // is what onStop relies on to unbind.
      audioService = (AudioService)((ServiceBinder)service).reference.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is paused on this playlist gets a steady time text instead of a blinking
      // one.
      if (audioService != null && isServicePlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if (currentPlaylist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Playlist handover: an empty service takes the activity's playlist; a service holding the
        // same playlist gives its instance to the activity and adapter, so both share one object;
        // a service holding another playlist is left as it is.
        if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
          // Give the activity's playlist to the service
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 0;
          audioService.setAutoStart(false);
        } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
          // Take over the service's playlist
          currentPlaylist = servicePlaylist;
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending autoplay runs here without the stopped-or-paused check that updatePlaylistView
        // applies.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateShuffleIndicator(resolveShuffleMode());
      updateRepeatIndicator(resolveRepeatMode());
    }

    // Only serviceBound is cleared; serviceBinding stays set, so onStop still calls unbindService.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCache = (AudioCacheService)((ServiceBinder)service).reference.get();
      cacheBound = true;
      // Selects the main cache file first, then merges this screen's cache file into the service's
      // entries.
      audioCache.selectFile("audio_cache.dat");
      audioCache.loadAndMerge("Audio68784_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  /**
   * Marks the track as current, then starts the service's play action for that index with this
   * playlist. The item is looked up through the adapter, and nothing is sent when the item or the
   * service is missing.
   */
  private void playTrack(int index) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.playerType = 0;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Dropped so that setTrackTitle and updateSeekBar look the view up again.
      trackTitleView = null;
      // If the connection has not been made yet, this binds with the same play intent so that
      // updateSeekBar runs from onServiceConnected; otherwise the seek bar is synced now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Ends a fetch. Task state is cleared at once; then, on the main thread, the progress dialog is
   * closed, the trackInfo fields are filled and dialog 2 is reopened.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // The comparison is by identity, so only the shared StreamInfo.empty() instance counts
          // as having no stream info.
          if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = info.getSongTitle();
            // A non-empty stream title is appended after a blank line: title "Morning" with song
            // "Track A" becomes "Morning", an empty line, then "Track A".
            trackInfoTitle = (streamTitle.length() > 0) ? item.title + lineSeparator + lineSeparator + streamTitle : item.title;
            // Shows the online status when info.status is non-zero, followed by lines for the
            // listener counts, the peak, the maximum and the bitrate.
            trackInfoShoutcast =
                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year come from a file's tags; onPrepareDialog hides the empty ones.
          trackInfoArtist = (tags != null) ? tags.artist : "";
          trackInfoAlbum = (tags != null) ? tags.album : "";
          trackInfoYear = (tags != null) ? tags.year : "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Removing the dialog first makes onCreateDialog build a fresh dialog and view, so
          // onPrepareDialog fills the current trackInfoView.
          removeDialog(2);
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * A fetch that failed closes the progress dialog and says so.
   */
  private void showTrackInfoFailure() {
    metadataTask = null;
    pendingItem = null;
    removeDialog(3);
    Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  /**
   * A null URL counts as not differing, so a live item without a URI gets empty stream info
   * without any request.
   */
  private boolean differsFromLastBad(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }


  // === Receivers ===

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Service broadcasts are ignored unless the service plays this screen's playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isServicePlaylistActive()) {
        if ("com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.STATE");
          intent.getIntExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is missing or is not a PlayerState name.
          AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
          switch (playerState) {
            // Preparing shows the pause button and a blinking time at 0:00 before playback starts.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              startBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // The seek bar may have been dropped in onStop, so it is looked up again.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              startBlinking();
              // A stopped player clears the title unless the title already shows no_track.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              startBlinking();
              break;
            // Paused stops the blinker.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.stop();
              }
              break;
            default:
              break;
          }
          // Redraws the list after every state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates need a seek bar; until updateSeekBar has found one, they are dropped.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.ValraDex.modakeraMp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeUtils.formatMillis(position));
          }
        } else if ("com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Non-empty text is blanked while the service is stopped and
          // a title other than no_track is shown.
          if (nowPlaying != null && nowPlaying.length() != 0) {
            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          } else {
            nowPlaying = getString(R.string.no_track);
          }
          setTrackTitle(nowPlaying);
        } else if ("com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED".equals(action)) {
          // NOP
        } else if ("com.ValraDex.modakeraMp3.broadcast.ERROR".equals(action)) {
          // The service's error message replaces the title.
          String message = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart; both result actions are matched but change nothing on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // NOP
      } else if ("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR".equals(action)) {
        // NOP
      }
    }
  }

  /**
   * Handles manager results for this playlist: loaded and expanded playlists replace
   * currentPlaylist, a missing file starts an expansion, and an expansion error stops the
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced: it is true when the service has no playlist
        // or holds the previous one, and in that case the service receives the new playlist below.
        boolean autoplay = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        // The modes are read before the swap so that the user's current choice carries over to the
        // loaded playlist.
        Playlist.RepeatMode oldRepeatMode = resolveRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = resolveShuffleMode();
        Playlist newPlaylist = Audio68784_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.shuffleMode = oldShuffleMode;
          // Takes over the service's position and state and hands the playlist to the service; see
          // mergePlaylists.
          mergePlaylists(currentPlaylist);
          updatePlaylistView();
          updateShuffleIndicator(resolveShuffleMode());
          updateRepeatIndicator(resolveRepeatMode());
          // The loaded playlist is written back to the file.
          savePlaylistToFile();

          if (autoplay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
          }

          updateSeekBar();

          if (audioService != null && isServicePlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.stop();
            }
          }
        }
      } else if ("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable file: the playlist is rebuilt from resources, and that request also saves the
        // result.
        startPlaylistExpand();
      } else if ("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as for a loaded playlist, except that no save is started here, because the
        // expand request already asked for saving after expanding.
        boolean autoplay = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        Playlist.RepeatMode oldRepeatMode = resolveRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = resolveShuffleMode();
        Playlist newPlaylist = Audio68784_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.shuffleMode = oldShuffleMode;
          mergePlaylists(currentPlaylist);
          updatePlaylistView();
          updateShuffleIndicator(resolveShuffleMode());
          updateRepeatIndicator(resolveRepeatMode());

          if (autoplay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
          }
        }
        // Runs even when the manager has no playlist to give.
        stopRefreshProgress();
      } else if ("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // NOP
      } else if ("com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.ValraDex.modakeraMp3.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles target with the service's playlist. If the service has no playlist, target is
   * simply given to it. If the service holds a different playlist, nothing changes. Otherwise
   * target takes the service's current track index and player state, and is then given to the
   * service.
   */
  private void mergePlaylists(Playlist target) {
    if (audioService != null && target != null) {
      Playlist source = audioService.getPlaylist();
      if (source != null) {
        Playlist.ensureLoaded();
        // Compared with currentPlaylist, which both callers have just set to target. An equal
        // playlist skips index matching, and only the player state is copied.
        if (!source.isEqualTo(currentPlaylist)) {
          if (source.isSamePlaylist(target)) {
            // The service playlist's index is kept when its item is the track the service is on.
            // Otherwise the track is searched for in target, by item and then by URI; a service
            // index of -1 with its current item at position 5 in target gives 5. Having no current
            // item gives -1.
            int targetIndex = source.getCurrentIndex();
            if (targetIndex == -1 || !AudioItem.isSameTrack(source.getItem(targetIndex), audioService.getCurrentItem())) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                targetIndex = target.indexOfItem(currentItem);
                if (targetIndex == -1) { // Fall back to matching by URL
                  targetIndex = target.indexOfUri(currentItem.uri);
                }
              } else {
                targetIndex = -1;
              }
            }
            // An invalid index, such as -1 when the track is not found, leaves target's current
            // index unchanged.
            if (target.isValidIndex(targetIndex)) {
              target.setCurrentIndex(targetIndex);
            }
          } else {
            return;
          }
        }
        target.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(target);
      audioService.playerType = 0;
    }
  }


  // === Overrides / Interfaces ===

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        // Play hands this screen's playlist to the service and starts the current index, or index
        // 0 when there is no playlist.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int selectedTrack = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
            intent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", selectedTrack);
            intent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.prev:
          // The service moves when it plays this playlist; otherwise only the track selected here
          // moves, and nothing plays.
          if (isServicePlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (currentPlaylist != null) {
            currentPlaylist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.next:
          if (isServicePlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (currentPlaylist != null) {
            currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        // The button toggles between SEQUENTIAL and SHUFFLE.
        case R.id.indicator_shuffle:
          Playlist.ShuffleMode oldShuffleMode = resolveShuffleMode();
          if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        // Each press cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        case R.id.indicator_repeat:
          Playlist.RepeatMode newRepeatMode;
          Playlist.RepeatMode oldRepeatMode = resolveRepeatMode();
          switch (oldRepeatMode) {
            case OFF:
              newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              newRepeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  @Override
  public void onItemClicked(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry stores the action in its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the track index in its item id, and onContextItemSelected decodes both. An
   * out-of-range index produces no entries.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
      AudioItem item = currentPlaylist.getItem(index);
      if (item != null) {
        // Info is offered only when the item exists, and the header then shows its title.
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    switch (id) {
      // Saves the scroll position first, then rebuilds the playlist; progress shows until the
      // expansion broadcast arrives.
      case R.id.refresh:
        saveListState();
        startPlaylistExpand();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The share text comes first from the service's current track: listening_to with its title,
      // then its URI if the track is playable. Without a current track, the playlist's current
      // item is described, and an empty result falls back to the station name.
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isPlayable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          AudioItem currentItem = currentPlaylist.getCurrentItem();
          text = describeItem(currentItem);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, StationNames.get(this, stationId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      // The shuffle items leave handled false, so the superclass also receives the item.
      case R.id.shuffle_mode_on:
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // The repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
        break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    // The context menu stores the track index as the item id and the action as the group id, as
    // set up in onCreateItemContextMenu. An id of -1 carries no track.
    if (itemId != -1) {
      // Actions collect at most one control intent and one cache intent, both started after the
      // switch; cache intents are built only when the cache service is not bound.
      Intent intent = null;
      Intent cacheIntent = null;
      Intent controlIntent = null;
      boolean changed = false;
      boolean trackEvent = false;
      int groupId = item.getGroupId();
      // Info sets pendingItem and shows dialog 3; onPrepareDialog then starts the fetch.
      if (groupId == 6) {
        // Track info
        if (currentPlaylist != null) {
          AudioItem currentItem = currentPlaylist.getItem(itemId);
          if (currentItem != null) {
            pendingItem = currentItem;
            showDialog(3);
          }
        }
      } else {
        switch (groupId) {
          // Ringtone types go through the write-settings step first when it is not yet granted,
          // then through the storage-permission step; the request code equals the group id.
          case 1: // Set as ringtone
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(1, itemId);
              } else {
                requestWriteSettingsPermission(1, itemId);
              }
            }
            break;
          case 2: // Set as notification sound
            if (notificationEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, itemId);
              } else {
                requestWriteSettingsPermission(2, itemId);
              }
            }
            break;
          case 3: // Set as alarm sound
            if (alarmEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, itemId);
              } else {
                requestWriteSettingsPermission(3, itemId);
              }
            }
            break;
          case 4: // Share
            if (shareEnabled) {
              if (currentPlaylist != null) {
                AudioItem currentItem = currentPlaylist.getItem(itemId);
                if (currentItem != null) {
                  String text = describeItem(currentItem);
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.get(this, stationId));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          // Download then play, for remote non-live tracks. A play intent for the track, carrying
          // the playlist id, manager prefix, title and a pending load intent, is wrapped in a
          // PendingIntent and passed along with the download request.
          case 11: // Download, then play
            if (currentPlaylist != null) {
              AudioItem currentItem = currentPlaylist.getItem(itemId);
              if (currentItem != null && currentItem.isRemote() && !(currentItem.source.isLive())) {
                // The request codes come from IdGenerator so the two PendingIntents differ;
                // PendingIntents with equal intents and request codes would otherwise be shared.
                int requestCode = IdGenerator.nextId();
                Playlist playlist = currentPlaylist;
                String trackTitle = currentItem.title;
                Intent playIntent = new Intent("com.ValraDex.modakeraMp3.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_ID", playlist.playlistId);
                }
                playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio68784_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                  playIntent.putExtra("com.ValraDex.modakeraMp3.extra.TITLE", trackTitle);
                }
                // Lets the service reload the playlist if needed
                Intent loadIntent = Audio68784_PlaylistManager.createLoadIntent(this, "Audio68784_playlist.json");
                int loadRequestCode = IdGenerator.nextId();
                PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                playIntent.putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                PendingIntent queuedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (queuedIntent != null) {
                  // With the cache service bound, the download starts directly; otherwise a
                  // DOWNLOAD intent with autoplay set is started after the switch.
                  if (audioCache != null) {
                    audioCache.startDownload(currentItem.uri, false, true, queuedIntent);
                  } else {
                    cacheIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", currentItem.uri);
                    cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY_INTENT", queuedIntent);
                  }
                  trackEvent = true;
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case 12: // Download
            if (currentPlaylist != null) {
              AudioItem currentItem = currentPlaylist.getItem(itemId);
              if (currentItem != null && currentItem.isRemote() && !currentItem.source.isLive()) {
                if (audioCache == null) {
                  cacheIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", currentItem.uri);
                  cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.AUTOPLAY", false);
                } else {
                  audioCache.downloadFile(currentItem.uri, false);
                }
              }
            }
            break;
          // Cancel needs the bound cache service; this group has no intent fallback.
          case 13: // Cancel download
            if (currentPlaylist != null && audioCache != null) {
              AudioItem currentItem = currentPlaylist.getItem(itemId);
              if (currentItem != null) {
                audioCache.cancelDownload(currentItem.uri);
              }
            }
            break;
          // Groups 14 and 15 both play the track.
          case 14:
          case 15: // Play
            playTrack(itemId);
            trackEvent = true;
            break;
          // Pause and stop act only when the service holds this playlist and canPlay accepts the
          // index.
          case 16: // Pause
            if (audioService != null && currentPlaylist != null) {
              boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
              if (playlistIsSame && currentPlaylist.canPlay(itemId)) {
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              }
            }
            break;
          case 17: // Stop
            if (audioService != null && currentPlaylist != null) {
              boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
              if (playlistIsSame && currentPlaylist.canPlay(itemId)) {
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              }
            }
            break;
          // Rewind seeks the service to 0 and resets the cached progress when the track belongs to
          // the service's playlist; otherwise only the cached progress is reset. Either change
          // redraws the list.
          case 18: // Rewind
            if (audioService != null && currentPlaylist != null) {
              boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
              if (playlistIsSame && currentPlaylist.canPlay(itemId)) {
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (audioCache != null) {
                  String cacheItemId = currentPlaylist.getTrackUri(itemId);
                  audioCache.setProgress(cacheItemId, 0);
                }
                changed = true;
              } else if (audioCache != null) {
                String cacheItemId = currentPlaylist.getTrackUri(itemId);
                audioCache.setProgress(cacheItemId, 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19: // Delete
            if (currentPlaylist != null) {
              AudioItem currentItem = currentPlaylist.getItem(itemId);
              if (currentItem != null) {
                if (audioCache == null) {
                  cacheIntent = new Intent("com.ValraDex.modakeraMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.ValraDex.modakeraMp3.extra.FROM_URI", currentItem.uri);
                } else {
                  audioCache.deleteCachedFile(currentItem.uri);
                }
              }
            }
            break;
          // Unknown groups go to the superclass without the shared handling below.
          default:
            return super.onContextItemSelected(item);
        }
      }

      if (controlIntent != null) {
        startService(controlIntent);
      }

      if (cacheIntent != null) {
        startService(cacheIntent);
      }

      if (trackEvent) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }

      // Any item id other than -1 in a known group counts as handled, even if no action ran.
      handled = true;
    }

    return (handled || super.onContextItemSelected(item));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu from xml.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share action
    if (showShareAction) {
      // When showShareAction is set, the share item is shown as an action at all times with the
      // share icon.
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

    // Refresh action
    if (needRefreshAction) {
      // The refresh item is kept only when needRefreshAction is set, and a deferred progress
      // request is applied now that the item exists.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the resolved shuffle and
   * repeat modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu menuSection = shuffleModeItem.getSubMenu();
      if (menuSection != null) {
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedModeItem = menuSection.findItem(shuffleModeItemId);
        if (selectedModeItem != null) {
          selectedModeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu menuSection = repeatModeItem.getSubMenu();
      if (menuSection != null) {
        Playlist.RepeatMode repeatMode = resolveRepeatMode();
        int repeatModeItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selectedModeItem = menuSection.findItem(repeatModeItemId);
        if (selectedModeItem != null) {
          selectedModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {

      // A new view is inflated at each creation and replaces trackInfoView; OK and cancel both end
      // the showingTrackInfo state.
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      // Indeterminate progress shown while the fetch started by onPrepareDialog runs. When a fetch
      // is running, cancelling the dialog cancels the fetch and removes the dialog, so the next
      // request builds it anew.
      case 3: // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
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


  // === Timer ===

  private Runnable progressUpdater = new Runnable() {

    // Progress tick: updates the seek bar and the current time, then reposts itself after 1000 ms
    // while the service plays. The chain ends when the service is gone, the seek bar is null or
    // playback stops.
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeUtils.formatMillis(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Reconciles cache entries with the files on disk and with the service's current track on a
   * background thread. It returns Boolean true when any entry changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute, because doInBackground reads every activity field through it.
     */
    Audio68784 owner;

    @Override
    protected final Object doInBackground(Object[] objects) {

      Playlist playlist = owner.currentPlaylist;
      boolean result = false;
      if (playlist != null && owner.audioCache != null) {
        boolean cacheIsEnabled = ConnectivityChecker.isCacheAllowed();
        boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
        // With a service bound, entries are also matched against its current track; without one,
        // only the file-keep rules in the else branch apply.
        if (owner.audioService != null) {
          boolean isSame = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another playlist, the status updates below treat no item as
          // current.
          AudioItem currentItem = (isSame) ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int n = owner.currentPlaylist.getCount();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = owner.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = (item.isSameAs(currentItem));
              if (owner.audioCache.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCache.getItem(uri);
                if (cacheItem.cached) {
                  // A cached entry loses its keep flag when caching is disabled or its file is
                  // gone.
                  if (!(cacheIsEnabled && owner.hasCachedFile(cacheItem.fileName))) {
                    owner.audioCache.setKeep(uri, false);
                    result = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry that is not marked cached is kept when its file exists and
                  // caching is allowed; otherwise its status goes back to NONE.
                  if (cacheIsEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                    owner.audioCache.setKeep(uri, true);
                  } else {
                    owner.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState itemState = cacheItem.status;
                // Queued entries start downloading only while downloading is allowed and only for
                // remote, non-live items. Entries marked PLAYING or STREAMING that are no longer
                // the service's current track are set to STOPPED.
                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.source.isLive()) {
                    owner.audioCache.downloadFile(item.uri, false);
                  }
                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!isSame || !isCurrentItem) {
                    owner.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays and PAUSED
              // while it is paused; in any other state it is left alone.
              if (isSame && isCurrentItem) {
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (owner.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                owner.audioCache.setStatus(uri, newState);
                result = true;
              }
            }
          }
        } else {
          int n = owner.currentPlaylist.getCount();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = owner.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCache.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCache.getItem(uri);
                if (cacheItem.cached) {
                  if (cacheIsEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCache.setKeep(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheIsEnabled && owner.hasCachedFile(cacheItem.fileName)) {
                    owner.audioCache.setKeep(uri, true);
                  } else {
                    owner.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    protected final void onPostExecute(Object o) {
      Boolean modified = (Boolean)o;
      // Redraws only when the task was not cancelled and something changed; the result is the
      // Boolean boxed by doInBackground.
      if (!isCancelled() && modified && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Starts only once setCurrentTimeText has looked up currentTimeView, and makes the text visible
   * at the start.
   */
  void startBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick flips the current-time text between visible and invisible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Computes activeColor and inactiveColor, then tints the controls: play, pause, previous, next,
   * and the title and time texts with activeColor, and the shuffle and repeat indicators with
   * inactiveColor.
   */
  private void applyToolbarColor(int accentColor) {
    TextView textView;
    ImageView imageView;
    // -1 takes the primary color of the toolbar theme; when that theme attribute resolves to 0,
    // activeColor keeps its current value.
    if (accentColor == -1) {
      int toolBarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (toolBarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolBarTheme));
      }
    } else {
      activeColor = accentColor;
    }

    // inactiveColor starts equal to activeColor, and is replaced by the theme's accent color,
    // derived with activeColor as an argument, when a toolbar theme exists.
    inactiveColor = activeColor;
    int toolBarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (toolBarTheme != 0) {
      inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolBarTheme), activeColor);
    }

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created lazily and reused, so a new message replaces its text instead of
      // queueing another toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one handler, which tells them apart by the which argument; the cancel
   * handler covers the back button and outside touches.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonHandler)
        .setNegativeButton(android.R.string.cancel, buttonHandler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
  }

  /**
   * Records the request, then asks whether to open the system write-settings screen for this
   * package. Returning from that screen lands in onActivityResult with code 50; declining or
   * cancelling clears the request.
   */
  private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ValraDex.modakeraMp3"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Records the request. Without storage permission, it shows a rationale dialog or asks directly,
   * and the result arrives in onRequestPermissionsResult. With permission already granted, it sets
   * the ringtone at once and clears the request.
   */
  private void requestStoragePermission(final int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses pendingRequestCode as it stands at the time of the click, so the
                    // request code matches the ringtone type stored above.
                    ActivityCompat.requestPermissions(Audio68784.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {

      switch (requestCode) {
        case 1:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist is present, the index is valid
   * with an item, the item is not live, and telephony exists for the ringtone type; each failure
   * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
   * the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {

    if (isExternalStorageMounted()) {
      if (currentPlaylist != null) {
        AudioItem item = (currentPlaylist.isValidIndex(trackIndex)) ? currentPlaylist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.source.isLive()) {
            Toast
                .makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
      Toast
          .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels; any other value throws
   * IllegalArgumentException, though the callers here pass only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * Builds share text: the title, followed by any album, artist and year in parentheses, then the
   * URI for playable items. Title "Song" with album "LP" and year "2001" gives "Song (LP, 2001)".
   * Without a title, only the URI is used. A non-empty result is wrapped in listening_to; an empty
   * one returns "" so callers fall back to the station name.
   */
  private String describeItem(AudioItem item) {
    String name = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          name = title + " (";
          if (hasAlbum) {
            name += album;
            if (hasArtist) {
              name += ", " + artist;
            }
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasArtist) {
            name += artist;
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasYear) {
            name += year;
          }
          name += ")";
        } else {
          name = title;
        }
        if (item.isPlayable()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          name = item.uri;
        }
      }
    }
    return name.length() > 0 ? getString(R.string.listening_to, name) : "";
  }

  /**
   * Yields "audio_event": "Audio" lower-cased, followed by "_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }
}
