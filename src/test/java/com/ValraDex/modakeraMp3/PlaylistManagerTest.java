/*
 * Drives the playlist manager services through Robolectric the way their screens do. Each test
 * starts a manager with an action intent whose extras all use the shared X prefix, then waits for
 * the matching broadcast. The receiver registered before each test collects those broadcasts, and
 * await polls them through find until one whose action ends in the wanted name arrives. Some tests
 * go through AudioService instead: its PLAY intent carries the manager's LOAD or EXPAND intent as
 * a PendingIntent, so the service can fetch a playlist it does not hold. Static playlist holders
 * on the managers are seeded before a request and read after it.
 */
package com.ValraDex.modakeraMp3;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist jobs (M1-M4), each driven the way its screen drives a manager: intents in, broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, whichever manager receives the intent; only the action and
     * broadcast names carry the manager's name.
     */
    private static final String X = "com.ValraDex.modakeraMp3.PlaylistManager.extra.";
    /**
     * Only these managers' broadcasts are caught. Podcast28934 is not listed, so its run in
     * playWhileExpanding waits on AudioService state and never on a broadcast.
     */
    private static final String[] MANAGERS = {"Audio68784", "Podcast28931", "Podcast28935"};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every caught broadcast in arrival order. find returns the first match, so a test that
     * expects a second broadcast of the same name clears the list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AppHost host = new AppHost();

    @After
    public void closeServices() {
        host.close();
    }

    @Before
    public void catchBroadcasts() {
        IntentFilter filter = new IntentFilter();
        // Every category of an intent must be in the filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                // Full action is the package, the manager, ".PlaylistManager.broadcast." and the
                // name; 3 managers times 5 names gives 15 actions.
                filter.addAction("com.ValraDex.modakeraMp3." + manager + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent request(final String manager, final Class<? extends Service> service, final String action) {
        // Builds an explicit intent for the service class; for example, LOAD to Audio68784 gives
        // the action com.ValraDex.modakeraMp3.Audio68784.PlaylistManager.action.LOAD.
        return new Intent("com.ValraDex.modakeraMp3." + manager + ".PlaylistManager.action." + action, null, context, service);
    }

    private Intent load(final String manager, final Class<? extends Service> service, final String file, final long maxAge) {
        return request(manager, service, "LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND of the screen's four arrays, saved afterwards to MANAGER_playlist.json. */
    private Intent expand(final String manager, final Class<? extends Service> service, final int files, final int titles,
                          final int descriptions, final int types) {
        // The target file name is derived from the manager: Podcast28931 gives
        // Podcast28931_playlist.json, the file expandMakesTracksOfTheFeedEpisodesAndSavesThem
        // reads back after PLAYLIST_SAVED.
        return request(manager, service, "EXPAND")
                .putExtra(X + "FILES_RES_ID", files)
                .putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", types)
                .putExtra(X + "FILENAME", manager + "_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the managers with the intents, in order, as the screens do. */
    private void send(final Intent... intents) {
        for (Intent intent : intents) {
            // Intents are started one after another without waiting, so in cancelStopsAQueuedLoad
            // the CANCEL is delivered before the LOAD it must stop.
            context.startService(intent);
        }
    }

    /** PLAY of track 1 of a playlist the service does not hold: its manager gets the load intent to fetch it. */
    private void playTrack1(final String playlistId, final Intent load) {
        // Track index 1 is the second item, the one whose URI
        // loadHandsTheSavedPlaylistToAudioService gives media info; the load intent is wrapped as
        // a PendingIntent so the service can start the manager itself.
        context.startService(new Intent("com.ValraDex.modakeraMp3.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.ValraDex.modakeraMp3.extra.TRACK_INDEX", 1)
                .putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.ValraDex.modakeraMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
    }

    /** Runs the app until a manager broadcasts NAME. */
    private Intent await(final String name) throws Exception {
        // Waits until the receiver has caught the name, then looks it up again to return that
        // broadcast.
        host.await(() -> find(name) != null);
        return find(name);
    }

    private Intent find(final String name) {
        for (Intent intent : broadcasts) {
            // Matching on the suffix ignores the sender, so the same name from any listed manager
            // ends the wait.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private Playlist savedPlaylist(final String file, final long creationDate) throws Exception {
        // Always built from the Audio68784 arrays with a fixed playlist id, whatever file name it
        // is saved under.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio68784/playlist_0";
        Playlist playlist = builder.fromResources(context, R.array.Audio68784_track_files, R.array.Audio68784_track_titles,
                R.array.Audio68784_track_descriptions, R.array.Audio68784_track_types).build();
        // Overwritten before saving so a later LOAD judges the file's age by the time the test
        // passed in.
        playlist.creationDate = creationDate;
        new Playlist.PlaylistFile(playlist).save(context, file);
        return playlist;
    }

    @Test
    public void loadHandsTheSavedPlaylistToAudioService() throws Exception {
        // A download-and-play intent for a list the service does not hold: its manager loads it, then the track plays
        Playlist saved = savedPlaylist("Audio68784_playlist.json", System.currentTimeMillis());
        // Gives track 1's URI a 3000 ms duration so the shadow player has media to prepare and
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getItem(1).uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final AudioService service = host.service(AudioService.class);
        playTrack1(saved.playlistId, Audio68784_PlaylistManager.createLoadIntent(context, "Audio68784_playlist.json"));

        // Playback starts only after the manager has loaded the list, so waiting for it also waits
        // for the load.
        host.await(() -> service.isPlaying());
        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("Audio68784_playlist.json", loaded.getStringExtra(X + "FILENAME"));
        assertEquals(saved.playlistId, loaded.getStringExtra(X + "PLAYLIST_ID"));
        // Same instance, not an equal copy: the service plays the very object the manager holds.
        assertSame(Audio68784_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(saved.getCount(), service.getPlaylist().getCount());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(PlaylistStatus.FRESH, Audio68784_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // none.json was never saved, so the manager reports NOT_FOUND.
        send(load("Podcast28935", Podcast28935_PlaylistManager.class, "none.json", 0L));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        broadcasts.clear();
        // Saved two days back and loaded with a one-day max age: 2 × 86400000 ms exceeds 86400000
        // ms, so the load reports STALE.
        savedPlaylist("Podcast28935_playlist.json", System.currentTimeMillis() - 2 * 86400000L);
        send(load("Podcast28935", Podcast28935_PlaylistManager.class,
                "Podcast28935_playlist.json", 86400000L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        broadcasts.clear();
        // A LOAD with no FILENAME extra is reported on the ERROR broadcast as ERROR_LOADING, not
        // as PLAYLIST_NOT_LOADED.
        send(request("Podcast28935", Podcast28935_PlaylistManager.class, "LOAD"));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandMakesTracksOfTheFeedEpisodesAndSavesThem() throws Exception {
        // The episode URIs asserted below use this port; the finally block stops the server even
        // when an assertion fails.
        StubServer server = new StubServer(18080).start();
        try {
            // The seed Podcast28931 sets before it asks for the expansion
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
            seed.playlistId = "Podcast28931/podcast_playlist_1";
            seed.detailActivityClassName = "com.ValraDex.modakeraMp3.Podcast28931_Episode";
            seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // The seed must be in place before EXPAND; its id, detail activity and repeat mode are
            // expected to survive the expansion, as checked below.
            Podcast28931_PlaylistManager.setSharedPlaylist(seed.build());

            send(expand("Podcast28931", Podcast28931_PlaylistManager.class,
                    R.array.Podcast28931_track_files, R.array.Podcast28931_track_titles,
                    R.array.Podcast28931_track_descriptions, R.array.Podcast28931_track_types));

            assertEquals("Podcast28931/podcast_playlist_1", await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            Playlist expanded = Podcast28931_PlaylistManager.getSharedPlaylist();
            assertEquals(3, expanded.getCount());
            // The first item is episode 3 of the three.
            AudioItem episode = expanded.getItem(0);
            assertEquals("Podcast28931 episode 3", episode.title);
            assertEquals("Episode 3 of Podcast28931: a short test tone.", episode.description);
            assertEquals("Podcast28931 Host", episode.artist);
            assertNotNull(DateParser.parse(episode.year));
            assertEquals("http://localhost:18080/audio/Podcast28931_ep3.wav", episode.uri);
            assertEquals(AudioItem.Source.REMOTE_FILE, episode.source);
            assertEquals(seed.detailActivityClassName, expanded.detailActivityClassName);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

            // PLAYLIST_SAVED follows because expand sets SAVE_AFTER_EXPANDING. The file is then
            // read back through a fresh PlaylistFile to prove the three tracks were written.
            assertEquals("Podcast28931_playlist.json", await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.loadFromFile(context, "Podcast28931_playlist.json");
            assertEquals(3, file.createPlaylist(context).getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void expandHandsWhatItExpandedToTheTrackWaitingForIt() throws Exception {
        StubServer server = new StubServer(18080).start();
        try {
            // Registered once for all four runs below, which all expand the same Audio68784
            // arrays.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/audio/tone.wav"),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
            playWhileExpanding("Audio68784", Audio68784_PlaylistManager.class,
                    Audio68784_PlaylistManager::setCurrentPlaylist, Audio68784_PlaylistManager::getCurrentPlaylist);
            playWhileExpanding("Podcast28931", Podcast28931_PlaylistManager.class,
                    Podcast28931_PlaylistManager::setSharedPlaylist, Podcast28931_PlaylistManager::getSharedPlaylist);
            playWhileExpanding("Podcast28934", Podcast28934_PlaylistManager.class,
                    Podcast28934_PlaylistManager::setLoadedPlaylist, Podcast28934_PlaylistManager::getLoadedPlaylist);
            playWhileExpanding("Podcast28935", Podcast28935_PlaylistManager.class,
                    Podcast28935_PlaylistManager::setLoadedPlaylist, Podcast28935_PlaylistManager::getLoadedPlaylist);
        } finally {
            server.stop();
        }
    }

    /** PLAY of track 1 of a seed playlist, whose load intent is the manager's EXPAND. */
    private void playWhileExpanding(final String manager, final Class<? extends Service> type,
                                    final Consumer<Playlist> seed, final Supplier<Playlist> expanded) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = manager + "/seed";
        // The seed has no items, so the wait's count above 3 holds only after the expansion has
        // added tracks.
        Playlist seeded = builder.build();
        seeded.title = manager + " seed";
        // Hands the seed to the manager's own static holder, whose setter differs per manager.
        seed.accept(seeded);
        final AudioService service = host.service(AudioService.class);
        playTrack1(seeded.playlistId, expand(manager, type, R.array.Audio68784_track_files,
                R.array.Audio68784_track_titles, R.array.Audio68784_track_descriptions, R.array.Audio68784_track_types));

        // The service must be playing and must hold the very object the manager's getter now
        // returns, and that object must have grown past 3 tracks.
        host.await(() -> service.isPlaying() && service.getPlaylist() == expanded.get() && expanded.get().getCount() > 3);
        // The id and title come from the seed, not from the expanded arrays.
        assertEquals(seeded.playlistId, service.getPlaylist().playlistId);
        assertEquals(seeded.title, service.getPlaylist().title);
        assertEquals("Tone", service.getNowPlayingText());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        // Saved under another name, so Podcast28935_playlist.json can only come from the SAVE
        // request.
        Playlist playlist = savedPlaylist("other.json", System.currentTimeMillis());
        Podcast28935_PlaylistManager.setLoadedPlaylist(playlist);

        send(request("Podcast28935", Podcast28935_PlaylistManager.class, "SAVE")
                .putExtra(X + "FILENAME", "Podcast28935_playlist.json"));

        assertEquals("Podcast28935_playlist.json", await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(new File(context.getFilesDir(), "Podcast28935_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast28935_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelStopsAQueuedLoad() throws Exception {
        savedPlaylist("Podcast28931_playlist.json", System.currentTimeMillis());

        // CANCEL goes first, so it is already pending when the LOAD arrives.
        send(request("Podcast28931", Podcast28931_PlaylistManager.class, "CANCEL"),
                load("Podcast28931", Podcast28931_PlaylistManager.class, "Podcast28931_playlist.json", 0L));

        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast28931_PlaylistManager.getStatus(context));
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        // No stub server runs: the feed cannot be fetched.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.playlistId = "Podcast28935/podcast_playlist_3";
        // The seed's id is expected back on the ERROR broadcast.
        Podcast28935_PlaylistManager.setLoadedPlaylist(seed.build());

        send(expand("Podcast28935", Podcast28935_PlaylistManager.class,
                R.array.Podcast28935_track_files, R.array.Podcast28935_track_titles,
                R.array.Podcast28935_track_descriptions, R.array.Podcast28935_track_types));

        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(seed.playlistId, error.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast28935_PlaylistManager.readStatus(context));
        // After the failure the manager no longer reports itself busy.
        assertFalse(Podcast28935_PlaylistManager.isLoadingOrExpanding(context));
    }
}
