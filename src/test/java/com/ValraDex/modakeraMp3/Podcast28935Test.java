/*
 * Drives the Podcast28935 screen under Robolectric against the local stub server, and checks its
 * rows, its long-press and options menus, the control bar, saved positions, playback errors and
 * cache reconciliation. The server starts once for the whole class on port 18080. Each test then
 * gets a fresh AppHost and a fully set-up screen, and setup waits for the adapter to hold three
 * rows before it reads any episode URI from it. Every episode is registered with ShadowMediaPlayer
 * under both its remote URI and its expected cache file path, so playback works whether the screen
 * streams an episode or plays a download. Helpers lay the list out before touching row views, and
 * each action ends in an await through the host before the next assertion.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;
import com.ValraDex.modakeraMp3.Playlist.RepeatMode;
import com.ValraDex.modakeraMp3.Playlist.ShuffleMode;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The podcast screen Podcast28935 (jobs D1-D7), opened by Robolectric on the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28935Test {

    /**
     * Created anew for every test and closed in closeScreen; it supplies the services and the
     * await loop the helpers use.
     */
    private AppHost host;
    /**
     * Static and shared by all tests, so one server process serves every test in the class; it
     * must be running before the first screen opens.
     */
    private static StubServer server;
    private ActivityController<Podcast28935> controller;
    private Podcast28935 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openScreen() throws Exception {
        host = new AppHost();
        // setup() takes the activity through create, start and resume, so the screen is live and
        // visible when the test starts.
        controller = Robolectric.buildActivity(Podcast28935.class).setup();
        screen = controller.get();
        // The feed lists three episodes, so three rows means the list is loaded; uri(i) below
        // reads adapter items and would fail before this.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            // MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay;
            // both the stream URI and the cache file are registered so either play path can open
            // the episode.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(3000, 0));
            // The expected cache file is the cache directory plus the URI's last segment, e.g.
            // .../audio/Podcast28935_ep3.wav for row 0 becomes Podcast28935_ep3.wav.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache().getCacheDirectory(),
                    Uri.parse(uri(i)).getLastPathSegment()).getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void closeScreen() {
        // Takes the screen down through the lifecycle in order before the host that served it is
        // closed.
        controller.pause().stop().destroy();
        host.close();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        host.await(condition);
    }

    private String uri(int position) {
        // Valid only once the adapter is loaded; position 0 is the newest episode, because the
        // feed lists the newest first.
        return ((PodcastListAdapter) list().getAdapter()).getItem(position).uri;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The condition is true at once, so this call serves only to pass through host.await after
        // the click, before the caller asserts.
        await(() -> true);
    }

    /** The row's long-press menu, built through its view as the list builds it. */
    private Menu menu(int position) {
        // Called for its side effect: it lays the list out so findViewByPosition below returns a
        // view; the returned text is dropped.
        row(position, R.id.row_title);
        Menu menu = new ContextMenuBuilder(screen);
        // Asks the row view to fill the menu, so whatever listener the list attached to the row
        // adds the entries, as on a long press.
        list().getLayoutManager().findViewByPosition(position).createContextMenu((ContextMenuBuilder) menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Selects every entry whose title matches: an unknown title selects nothing and raises no
     * error, and duplicate titles would all be selected.
     */
    private void choose(int position, String title) throws Exception {
        Menu menu = menu(position);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString()))
                screen.onContextItemSelected(menu.getItem(i));
        await(() -> true);
    }

    /** Stops the screen and starts it again, as when the user comes back to it. */
    private void comeBack() throws Exception {
        // Goes through onRestart rather than create, so the same activity instance is reused, as
        // when the user returns to it.
        controller.pause().stop().restart().resume();
        await(() -> true);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int position, int id) {
        // Width and height spec 0 is UNSPECIFIED; the measure plus a 1080x1920 layout make the
        // RecyclerView bind rows, without which findViewByPosition gives null.
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        // Throws NullPointerException if the position is not laid out on the 1920 px page.
        return ((TextView) list().getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** D1: the title and the feed's episodes, expanded from the feed when no saved list exists; else the saved list. */
    @Test
    public void opensOnTheFeedsEpisodes() throws Exception {
        assertEquals("Podcast 28935", screen.getSupportActionBar().getTitle().toString());
        // Row 0 holds episode 3 and row 2 holds episode 1, since the feed lists the newest first.
        assertEquals("Podcast28935 episode 3", row(0, R.id.row_title));
        assertEquals("Episode 1 of Podcast28935: a short test tone.", row(2, R.id.row_description));
        // An empty status line is what a row shows before anything is downloaded.
        assertEquals("", row(0, R.id.row_status));

        // The expanded list is saved after it is shown; the saved list is replaced once that is done.
        await(() -> Podcast28935_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // A one-item playlist with a new title, so the second screen can show that it read the
        // saved file rather than the feed.
        Playlist saved = new Playlist();
        saved.playlistId = "Podcast28935/podcast_playlist_3";
        saved.items.add(new AudioItem(AudioItem.Source.REMOTE_FILE, uri(0), "Saved episode", ""));
        saved.creationDate = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(screen, "Podcast28935_playlist.json");
        // The first screen stays open while the second one loads, and it is torn down only after
        // the check.
        ActivityController<Podcast28935> first = controller;
        controller = Robolectric.buildActivity(Podcast28935.class).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        assertEquals("Saved episode", row(0, R.id.row_title));
        first.pause().stop().destroy();
    }

    /** D2: a tap runs the interstitial stand-in on and opens the episode screen on that episode. */
    @Test
    public void tapOpensTheEpisodeScreen() {
        // Lays the list out so the view for row 1 exists to be clicked.
        row(1, R.id.row_title);
        list().getLayoutManager().findViewByPosition(1).performClick();
        // AdManager.showInterstitial runs the starter at once, so the episode screen's start is
        // already recorded here.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28935_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast28935_Episode episode = Robolectric.buildActivity(Podcast28935_Episode.class, intent).setup().get();
        assertEquals("Podcast28935 episode 2", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Episode 2 of Podcast28935: a short test tone.",
                ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    /** D3: the long-press entries follow the episode's state: download and play it, stop, delete the download. */
    @Test
    public void longPressOffersWhatTheEpisodesStateAllows() throws Exception {
        // A row that is neither downloaded nor playing offers only the three ways to start it.
        assertEquals(List.of("Download and play", "Download", "Stream"), titles(menu(0)));
        choose(0, "Download and play");
        // Waits for both the finished download and the start of playback, since either may come
        // first.
        await(() -> cache().isDownloaded(uri(0)) && audio().isPlaying());
        assertEquals("Downloaded", row(0, R.id.row_status));
        // While it plays, the menu offers Pause and Stop but not Play.
        assertTrue(titles(menu(0)).containsAll(List.of("Pause", "Stop", "Delete download")));
        assertFalse(titles(menu(0)).contains("Play"));
        choose(0, "Stop");
        assertEquals(List.of("Play", "Delete download"), titles(menu(0)));
        // Taken before the delete so the file's absence can be checked afterwards.
        String path = cache().getFilePath(uri(0));
        choose(0, "Delete download");
        await(() -> !new File(path).exists() && !cache().isDownloaded(uri(0)));
        assertEquals("", row(0, R.id.row_status));
    }

    /** D4: the controls bar: play, next, previous, pause, seek, stop, shuffle and repeat. */
    @Test
    public void controlsDriveThePlayer() throws Exception {
        // Play starts at row 0 (episode 3); next moves to row 1 (episode 2) and prev returns to
        // row 0.
        click(R.id.play);
        await(() -> audio().isPlaying());
        assertEquals("Podcast28935 episode 3", audio().getNowPlayingText());
        click(R.id.next);
        assertEquals("Podcast28935 episode 2", audio().getNowPlayingText());
        click(R.id.prev);
        await(() -> audio().isPlaying());
        assertEquals("Podcast28935 episode 3", audio().getNowPlayingText());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The max comes from the 3000 ms the shadow media info reports, not from the 2 s length of
        // the served WAV.
        assertEquals(3000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; 1500 is half of 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        await(() -> true);
        assertEquals(1500, audio().getCurrentPosition());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.stop);
        assertTrue(audio().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        // Starting from OFF, three clicks cycle ONE_TRACK, ALL_TRACKS, then back to OFF, which is
        // why the last toast says repeat is off.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio().getRepeatMode());
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /** D5: the options menu: go to the current track, preferences, shuffle, repeat, refresh, stop. */
    @Test
    public void optionsMenuActs() throws Exception {
        choose(1, "Stream");
        await(() -> audio().isPlaying());
        // Row 1 is playing, so the episode screen must be opened with TRACK_INDEX 1.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28935_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());

        // The later check compares by reference, so a refresh that reloads identical content as
        // new objects still passes.
        AudioItem before = ((PodcastListAdapter) list().getAdapter()).getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> ((PodcastListAdapter) list().getAdapter()).getItem(0) != before);
        assertEquals("Podcast28935 episode 1", row(2, R.id.row_title));
    }

    /** D6: the position of an episode is remembered and resumed; rewind resets it. */
    @Test
    public void positionIsRememberedAndRewound() throws Exception {
        choose(0, "Stream");
        await(() -> audio().isPlaying());
        // Moves Robolectric's clock 2000 ms ahead so the shadow player advances; at least 1000 ms
        // of that must have been stored as progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int saved = cache().getProgress(uri(0));
        assertTrue(saved >= 1000);
        choose(0, "Stop");
        choose(0, "Stream");
        await(() -> audio().isPlaying());
        // The restart must resume at the saved position, allowing less than 500 ms of drift.
        assertTrue(audio().getCurrentPosition() >= saved && audio().getCurrentPosition() < saved + 500);

        choose(0, "Stop");
        // Rewind appears only when the stopped episode has stored progress.
        assertTrue(titles(menu(0)).contains("Rewind"));
        choose(0, "Rewind");
        assertEquals(0, cache().getProgress(uri(0)));
    }

    /** A track that cannot be played shows the player's error in the status line. */
    @Test
    public void aTrackThatFailsShowsTheError() throws Exception {
        // Row 2 is episode 1; its stream fails 500 ms into playback. getMediaInfo finds the entry
        // only because setup registered that URI.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(uri(2))).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        choose(2, "Stream");
        // 1000 ms passes the 500 ms error offset, so the error has fired before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Unable to play Podcast28935 episode 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(audio().isStopped());
    }

    /** D7: on start the cache is brought in line with the files on disk, online or not. */
    @Test
    public void startReconcilesTheCacheWithTheFiles() throws Exception {
        // A real download from the stub server, so uri(2) has both a file and a downloaded state
        // before the restart.
        cache().downloadFile(uri(2), false);
        await(() -> cache().isDownloaded(uri(2)));
        // A null active network makes the device offline, so the reconciliation must work without
        // the network.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Two states the files contradict: a keep flag on an episode with no file, and a
        // DOWNLOADED status for uri(1) with no file behind it.
        cache().setKeep(uri(0), true);
        cache().setStatus(uri(1), CacheState.DOWNLOADED);
        comeBack();
        // After the restart both mismatches are cleared, while the episode whose file really
        // exists stays downloaded.
        await(() -> !cache().isDownloaded(uri(0)) && cache().getStatus(uri(1)) == CacheState.NONE);
        assertTrue(cache().isDownloaded(uri(2)));
    }
}
