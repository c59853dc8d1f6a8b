/*
 * Owns one MediaPlayer and moves it through Preparing, Playing, Paused and Stopped, copying every
 * change into the current Playlist and into local broadcasts. Commands arrive in two ways: action
 * intents through onStartCommand (play, pause, stop, previous, next) and direct calls from bound
 * screens (playlist, seek, repeat mode). A play request for a playlist the service does not hold
 * fires that playlist's load intent and waits. The manager's notifyPlaylistLoaded or
 * notifyPlaylistExpanded then hands the playlist over, and the remembered track starts. The
 * service stays in the foreground whenever the state is not Stopped.
 */
package com.ValraDex.modakeraMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer. The screens bind to it (ServiceBinder) to hand
 * it their playlist and read its state, start it with the action intents below, and follow it
 * through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out as EXTRA_STATE text, so renaming a constant changes what receivers get.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.ValraDex.modakeraMp3.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.ValraDex.modakeraMp3.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ValraDex.modakeraMp3.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.ValraDex.modakeraMp3.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.ValraDex.modakeraMp3.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.ValraDex.modakeraMp3.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.ValraDex.modakeraMp3.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "com.ValraDex.modakeraMp3.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.ValraDex.modakeraMp3.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ValraDex.modakeraMp3.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = "com.ValraDex.modakeraMp3.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ValraDex.modakeraMp3.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ValraDex.modakeraMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ValraDex.modakeraMp3.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.ValraDex.modakeraMp3.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.ValraDex.modakeraMp3.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.ValraDex.modakeraMp3.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.ValraDex.modakeraMp3.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE";

    /**
     * The channel is created under this id in onCreate on API 26 and later; buildNotification must
     * use the same id.
     */
    private static final String CHANNEL_ID = "audio_manager_notification_channel";

    /** The running service, so that a playlist handed over by a manager can start the track it waits for. */
    private static AudioService instance;

    /** Which screen kind drives the player (0 audio, 2 podcast); sent back with STATE_CHANGED. */
    public int playerType;

    /**
     * Set directly by bound screens or by a playlist handed over from a manager; play, next and
     * previous do nothing while it is null.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    /** Where to start the next prepared track (ms). */
    private int startPosition;
    /** When set, the playlist a manager hands over next starts playing at autoStartIndex. */
    private boolean autoStart;
    private int autoStartIndex;
    private LocalBroadcastManager broadcastManager;
    /**
     * The position updates and playlist handovers run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Sends POSITION_CHANGED once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state is no longer Playing; setState also removes
            // it on every change.
            if (playerState == PlayerState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** A playlist manager has loaded a saved playlist; a track waiting for it (PLAYLIST_LOAD_INTENT) starts. */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so the check and the post both use the same instance even if
        // onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null) {
            // Posted so that the handover runs on the main thread, alongside the player's other
            // calls, whichever thread the manager calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistHanded(playlist);
                }
            });
        }
    }

    /** A playlist manager has expanded a playlist from its feeds; a track waiting for it starts, as on a load. */
    static void notifyPlaylistExpanded(final Playlist playlist) {
        notifyPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on; on earlier versions the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without this extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // A playlist with no current track yet (-1) starts at its first one
                int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
                // A missing extra means 0; onPrepared seeks only to positive positions.
                startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Waits for a load only when both the id and the load intent are given and the
                // held playlist is missing or has another id; otherwise the held playlist is
                // played.
                if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // Not the playlist held here: its manager loads it and hands it over, then the track starts.
                    autoStart = true;
                    autoStartIndex = index;
                    try {
                        // If the PendingIntent was cancelled, autoStart stays set, and the next
                        // playlist handed over starts at this index.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // moveToPrevious reports whether the index moved; only then is the new current
                // track played.
                if (playlist != null && playlist.moveToPrevious()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // MANUAL, unlike the AUTOMATIC used in onCompletion, marks this move as a user
                // skip.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player; no Stopped state is broadcast here.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    // === Bound calls ===

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // Replaces the playlist without touching the player, so the current track goes on until
        // the next play.
        this.playlist = playlist;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Playing from the network rather than from a file or an asset. */
    public boolean isStreaming() {
        // The item's source is unchanged when a downloaded episode plays from its local file, so
        // that case reports true as well.
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Never null: an item without a title yields an empty string, which the notification and
        // the error message use.
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /** Position in the track (ms), -1 when no track is prepared. */
    public int getCurrentPosition() {
        // In Stopped the player has been released and is null, so this state check also keeps the
        // call off it; Preparing returns -1 too.
        return (playerState == PlayerState.Playing || playerState == PlayerState.Paused) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length of the track (ms), -1 when no track is prepared or it has none (a live stream). */
    public int getDuration() {
        return (playerState == PlayerState.Playing || playerState == PlayerState.Paused) ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
            // Ignored unless a track is prepared. POSITION_CHANGED goes out at once with the
            // requested position, not the position the player settles on.
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Changes the playlist object in place, so its other holders see the new mode; with no
            // playlist the call is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    // === Player ===

    /** Plays track index of the playlist; the paused track itself resumes. */
    private void play(final int index) {
        // No playlist, or a null from getItem, leaves the player and the state untouched.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Resume path: a paused track that is the same track (same source, uri and title) starts
        // again where it stopped, and any pending seek is dropped. Only Paused resumes: a same
        // track that is Playing is prepared again from the start. Example: PLAY with index 3 while
        // track 3 is paused resumes it; index 4 prepares a new player.
        if (playerState == PlayerState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            startPosition = 0;
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the index changes, so a failure below leaves no player
        // behind.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened by descriptor range, and the descriptor is closed right after
                // setDataSource.
                AssetFileDescriptor afd = getAssets().openFd(item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A remote file or live stream by its URL, a local file by its path, a downloaded episode from the
                // cache's file (the screens keep their downloads in audio_cache.dat)
                AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
                // The cache is consulted at play time; with no registered cache, or no download
                // for the URI, the item's own uri or path is used.
                mediaPlayer.setDataSource(cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : item.uri);
            }
            // Asynchronous: onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Receivers get STATE_CHANGED (Preparing) first, then TRACK_CHANGED, then the new
        // now-playing title.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause while Preparing is ignored, and the track starts once it is prepared.
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The current track cannot be played: Stopped, then ERROR with its message, which the screens then keep. */
    private void fail() {
        // stop() broadcasts Stopped before the ERROR. currentItem is kept, so the message can name
        // the track.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // Seeks before start so playback begins at the saved position, then clears startPosition
        // so the next track starts at 0. Example: PLAY with SEEK_TO 90000 starts 90 s in.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // ONE_TRACK plays it again, ALL_TRACKS wraps at the end, OFF stops after the last track
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        fail();
        return true;
    }

    private void onPlaylistHanded(final Playlist handed) {
        // Clears autoStart, so only the first playlist handed over after a waiting PLAY starts
        // playing; while it is false, a handed playlist is not taken at all.
        if (autoStart && handed != null) {
            autoStart = false;
            setPlaylist(handed);
            play(autoStartIndex);
        }
    }

    /** Broadcasts the new state and shows, or at Stopped removes, the foreground notification. */
    private void setState(final PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist object carries the same state, so anyone holding that playlist sees it.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Removing first keeps at most one position updater queued, however often the state
        // changes.
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Posted again on every state other than Stopped; the same id replaces the earlier
            // notification, so its title stays current.
            startForeground(R.id.audio_player_notification, buildNotification());
            if (state == PlayerState.Playing) {
                handler.postDelayed(positionUpdater, 1000L);
            }
        }
    }

    /** Its tap reopens the playlist's screen (a podcast's episode screen, on the current track). */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        // ownerName takes precedence over detailActivityClassName; with neither, the notification
        // has no tap action.
        String screen = (playlist == null) ? null : (playlist.ownerName != null) ? playlist.ownerName : playlist.detailActivityClassName;
        if (screen != null) {
            Intent intent = new Intent().setClassName(this, screen)
                    .putExtra("fromNotification", true)
                    .putExtra("TRACK_INDEX", playlist.getCurrentIndex())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private static Intent newBroadcast(final String action) {
        // CATEGORY_DEFAULT lets these broadcasts match receivers whose filters list that category.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
