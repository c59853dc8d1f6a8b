/*
 * Exercises AudioService playback under Robolectric's ShadowMediaPlayer: setUp registers every
 * source the players meet, the asset's offset-based name included, as 3000 ms media, and schedules
 * an error 500 ms into the page URL. A local receiver flattens each broadcast into a "NAME extra"
 * string in received, so tests compare exact sequences. Each test hands a Playlist to the service
 * with handOver, then drives it as the screens do, with start intents built from the service's
 * action getters, and moves playback time by idling the main looper with playFor.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.ValraDex.modakeraMp3.";
    /**
     * These URLs and the file path only need to match the media info registered in setUp for the
     * shadow players to accept them.
     */
    private static final String TONE = "http://localhost:18080/audio/tone.wav";
    private static final String STREAM = "http://localhost:18080/stream";
    private static final String PAGE = "http://localhost:18080/page.html";
    /**
     * The test checks that the notification's content intent opens this class.
     */
    private static final String OWNER = "com.ValraDex.modakeraMp3.Audio68784";
    private static final String FILE = "/data/cache/audio/tone.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final AppHost host = new AppHost();
    private AudioService service;

    @After
    public void closeServices() {
        host.close();
    }

    @Before
    public void listenLikeTheScreens() throws Exception {
        // Every data source the players meet; an asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = context.getAssets().openFd("chime.wav");
        asset.close();
        for (String source : Arrays.asList(TONE, STREAM, PAGE, FILE, "asset@" + asset.getStartOffset())) {
            // MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay, so
            // preparing completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Only the page source fails, 500 ms into playback, with MEDIA_ERROR_UNKNOWN.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(PAGE)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The first extra present is appended, in the order state, now-playing text, error
        // message, seek position; for example a state broadcast becomes "STATE_CHANGED Playing",
        // and TRACK_CHANGED, having none of them, stays bare.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                String extra = intent.getStringExtra(PREFIX + "extra.STATE");
                if (extra == null) extra = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (extra == null && intent.hasExtra(PREFIX + "extra.SEEK_POSITION")) {
                    extra = String.valueOf(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
                }
                received.add(extra == null ? name : name + " " + extra);
            }
        }, filter);

        // The service is created after the receiver is registered, so broadcasts sent while it
        // starts are also recorded.
        service = host.service(AudioService.class);
    }

    private Playlist handOver(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, AudioItem... items) {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio68784/playlist_0";
        playlist.ownerName = OWNER;
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.items.addAll(Arrays.asList(items));
        service.setPlaylist(playlist);
        // Autostart is switched off after the playlist is set, so nothing plays until a play
        // intent arrives.
        service.setAutoStart(false);
        return playlist;
    }

    private static AudioItem item(AudioItem.Source source, String uri, String title) {
        return new AudioItem(source, uri, title, "");
    }

    /** Starts the service with action (a screen's getter), the way the screens do, and lets it run. */
    private void send(String action, int track) throws Exception {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A track of -1 leaves TRACK_INDEX out, for actions such as pause and stop that take no
        // track.
        if (track >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", track);
        }
        context.startService(intent);
        // The condition is already true, so the wait ends on its first check.
        host.await(() -> true);
    }

    private void playFor(long millis) {
        // Idling the main looper for a span moves the shadow players' clocks by that span;
        // playFor(500) advances a playing track by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTrackNFromAnAssetAUrlAStreamAndADownloadedFileWithNotification() throws Exception {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                item(AudioItem.Source.ASSET, "chime.wav", "Chime"), item(AudioItem.Source.REMOTE_FILE, TONE, "Tone"),
                item(AudioItem.Source.LIVE_STREAM, STREAM, "Radio"), item(AudioItem.Source.LOCAL_FILE, FILE, "Saved"));
        send(service.getPlayAction(), 1);
        // Starting a track gives four broadcasts in this order; tests below index received from 4
        // to skip them.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone",
                "STATE_CHANGED Playing"), received);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_manager_notification_channel", notification.getChannelId());
        assertEquals(OWNER,
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Tracks 0, 2 and 3 cover the asset, live stream and local file sources; each must end in
        // Playing at its own index.
        for (int track : new int[] {0, 2, 3}) {
            send(service.getPlayAction(), track);
            assertEquals("STATE_CHANGED Playing", received.get(received.size() - 1));
            assertEquals(track, service.getPlaylist().getCurrentIndex());
        }
        assertEquals("Saved", service.getNowPlayingText());
    }

    @Test
    public void pausesResumesAndStopsRemovingTheNotification() throws Exception {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, item(AudioItem.Source.REMOTE_FILE, TONE, "Tone"));
        send(service.getPlayAction(), 0);
        // Pausing after 500 ms of play, then playing again, resumes at 500 with a single Playing
        // broadcast and no new preparation.
        playFor(500);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        received.clear();
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), received);
        assertEquals(500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", received.get(received.size() - 1));
        // Stop must both leave the foreground and remove the notification.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrderAndWrapUnderRepeatAll() throws Exception {
        Playlist playlist = handOver(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                item(AudioItem.Source.REMOTE_FILE, TONE, "A"), item(AudioItem.Source.REMOTE_FILE, TONE, "B"),
                item(AudioItem.Source.REMOTE_FILE, TONE, "C"));
        // With order [2, 0, 1], starting at track 2 puts the cursor first: next gives 0 (A),
        // previous returns to 2 (C), and a second previous wraps under ALL_TRACKS to the last
        // entry, 1 (B).
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeksAndReportsPositionAndDuration() throws Exception {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, item(AudioItem.Source.REMOTE_FILE, TONE, "Tone"));
        // Before anything plays, the position is -1.
        assertEquals(-1, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertEquals(3000, service.getDuration());
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        playFor(1000);
        // After the four start broadcasts, entry 4 is the seek at 1500 and entry 5 comes 1000 ms
        // later at 2500.
        assertEquals(Arrays.asList("POSITION_CHANGED 1500", "POSITION_CHANGED 2500"), received.subList(4, 6));
    }

    @Test
    public void aTrackThatCannotBePlayedSendsItsErrorAndStops() throws Exception {
        // The page plays and then fails at 500 ms; missing.wav has no asset, so it fails before
        // playing.
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                item(AudioItem.Source.REMOTE_FILE, PAGE, "Page"), item(AudioItem.Source.ASSET, "missing.wav", "Missing"));
        // fails while playing (the player's error)
        send(service.getPlayAction(), 0);
        playFor(500);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Page"), received.subList(4, 6));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // fails before playing (no such file)
        received.clear();
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Missing"), received);
    }

    @Test
    public void atATracksEndItRepeatsWrapsOrStopsAsTheRepeatModeSays() throws Exception {
        Playlist playlist = handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                item(AudioItem.Source.REMOTE_FILE, TONE, "A"), item(AudioItem.Source.REMOTE_FILE, TONE, "B"));
        send(service.getPlayAction(), 0);
        // Each track lasts 3000 ms: after 3000 ms A has ended and B plays; after another 3000 ms
        // with repeat OFF, playback stops at the list's end.
        playFor(3000);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        playFor(3000);
        assertTrue(service.isStopped());

        // The playlist object is edited in place; with ONE_TRACK, B restarts after it ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        playFor(3000);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Switching to ALL_TRACKS and shuffle with order [1, 0] while B plays: its end moves to A,
        // and A's end wraps back to B.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        playFor(3000);
        assertEquals("A", service.getNowPlayingText());
        playFor(3000);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
