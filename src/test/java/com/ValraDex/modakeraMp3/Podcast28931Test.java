/*
 * Opens the Podcast28931 screen with Robolectric against the real AudioService and
 * AudioCacheService and one stub HTTP server shared by the whole class. Tests then drive the
 * screen through row taps, long-press context menus, buttons and the options menu. open builds the
 * activity and waits until the list shows the expected number of episodes; row lays out the
 * RecyclerView so a row view exists before it is read or clicked. Each test starts with the cache
 * registry cleared and media info registered for both forms of episodes 1 to 3. Afterwards every
 * opened screen is torn down before the host is closed.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The podcast screen Podcast28931 opened by Robolectric, with the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28931Test {

    /**
     * Appending a number and ".wav" gives an episode's remote URI; for example EP + 3 + ".wav" is
     * the first row's episode.
     */
    private static final String EP = "http://localhost:18080/audio/Podcast28931_ep";
    /**
     * Static because one server is started before and stopped after all tests of the class.
     */
    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Keeps every controller, not just the latest, so teardown also covers the first screen when a
     * test opens the screen twice.
     */
    private final List<ActivityController<Podcast28931>> opened = new ArrayList<>();
    private Podcast28931 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void servicesBindable() throws Exception {
        // The cache maps outlive a service in a static registry; each test starts without them.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A fresh host per test, made only after the cache registry has been cleared.
        host = new AppHost();
        for (int i = 1; i <= 3; i++) {
            // Both the stream URL and the downloaded file path play for 5000 ms;
            // downloadAndPlayThenDelete overrides the downloaded one with 7000 ms to tell them
            // apart.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + i + ".wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded(i)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    @After
    public void closeScreens() {
        for (ActivityController<Podcast28931> controller : opened) {
            // Runs the lifecycle back down from the state setup left the activity in.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private String downloaded(int episode) {
        // The path inside the cache service's directory named after the remote file; calling it
        // goes through cache(), so it needs the host's cache service.
        return new File(cache().getCacheDirectory(), "Podcast28931_ep" + episode + ".wav").getPath();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        host.await(condition);
    }

    private void open() throws Exception {
        open(3);
    }

    private void open(int episodes) throws Exception {
        opened.add(Robolectric.buildActivity(Podcast28931.class).setup());
        screen = opened.get(opened.size() - 1).get();
        // 3 rows for the feed, 1 when a fresh one-episode list was saved first.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == episodes);
    }

    /** Leaves a saved list of one episode, made at the given time, as the screen saves it. */
    private void saveList(String uri, String title, long creationDate) throws Exception {
        // Uses the screen's own playlist id and file name, so the screen loads this list instead
        // of the feed.
        Playlist saved = new Playlist();
        saved.playlistId = "Podcast28931/podcast_playlist_1";
        saved.items.add(new AudioItem(AudioItem.Source.REMOTE_FILE, uri, title, ""));
        saved.creationDate = creationDate;
        new Playlist.PlaylistFile(saved).save(app, "Podcast28931_playlist.json");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Measures and lays out the list on every call so the layout manager has created the row
        // view before findViewByPosition is asked for it.
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row: the entries its context menu offers; picks the one named, if any. */
    private List<String> longPress(int position, String pick) {
        row(position).performLongClick();
        // The context menu opened by the long press is the latest alert dialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        if (pick != null) {
            // Clicks by the entry's position among the listed entries.
            shadowOf(menu).clickOnItem(entries.indexOf(pick));
        } else {
            // Dismissed when nothing is picked, so no entry runs.
            menu.dismiss();
        }
        return entries;
    }

    @Test
    public void opensOnTheFeedsEpisodesWithTheirDownloadState() throws Exception {
        open();
        assertEquals("Podcast 28931", screen.getTitle().toString());
        assertEquals("Podcast28931 episode 3", text(0, R.id.row_title));
        assertEquals("Episode 1 of Podcast28931: a short test tone.", text(2, R.id.row_description));
        // An empty status means the episode is not downloaded.
        assertEquals("", text(0, R.id.row_status));
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        open();
        row(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Row 1 passes index 1; the episode screen built from that intent shows episode 2, since
        // the rows run from episode 3 down to 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast28931_Episode episode = Robolectric.buildActivity(Podcast28931_Episode.class, intent).setup().get();
        assertEquals("Podcast28931 episode 2", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Episode 2 of Podcast28931: a short test tone.",
                ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void downloadAndPlayThenDelete() throws Exception {
        open();
        // The downloaded file is told from the remote one by its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded(3)), new ShadowMediaPlayer.MediaInfo(7000, 0));
        // A row that is not yet downloaded, with a network, offers these three entries in this
        // order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), longPress(0, "Download and play"));
        await(() -> cache().isDownloaded(EP + "3.wav") && player().isPlaying());
        assertEquals(EP + "3.wav", player().getCurrentItem().uri);
        // 7000 ms proves the downloaded file is playing, not the 5000 ms stream.
        assertEquals(7000, player().getDuration());
        assertEquals("Downloaded", text(0, R.id.row_status));
        File file = new File(cache().getFilePath(EP + "3.wav"));
        assertTrue(file.exists());

        assertTrue(longPress(0, "Delete download").contains("Delete download"));
        // Waits for both the file to be removed and the confirmation toast.
        await(() -> !file.exists() && ShadowToast.showedToast("Downloaded file deleted"));
        assertFalse(cache().isDownloaded(EP + "3.wav"));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void playResumesAtTheRememberedPositionAndRewindResetsIt() throws Exception {
        open();
        longPress(1, "Download");
        await(() -> cache().isDownloaded(EP + "2.wav"));
        longPress(1, "Play");
        await(() -> player().isPlaying());
        // Advances the main looper 2500 ms of playback, so the remembered position should be at
        // least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        longPress(1, "Stop");
        await(() -> player().isStopped());
        int remembered = cache().getProgress(EP + "2.wav");
        assertTrue(remembered >= 2000);

        longPress(1, "Play");
        await(() -> player().isPlaying());
        // Play resumes at or past the position stored when it stopped.
        assertTrue(player().getCurrentPosition() >= remembered);
        longPress(1, "Rewind");
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind puts the position under 100 ms and resets the stored progress to 0.
        assertTrue(player().getCurrentPosition() < 100);
        assertEquals(0, cache().getProgress(EP + "2.wav"));
    }

    @Test
    public void controlsPlayPauseSeekNextPreviousStopShuffleRepeat() throws Exception {
        open();
        click(R.id.play);
        await(() -> player().isPlaying() && player().getCurrentItem().uri.equals(EP + "3.wav"));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; a seek to 1500 ms
        // should land in [1500, 2000).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getCurrentPosition() >= 1500 && player().getCurrentPosition() < 2000);
        click(R.id.pause);
        await(() -> player().isPaused());
        // From episode 3 in row 0, next plays episode 2 and previous returns to episode 3.
        click(R.id.next);
        await(() -> player().isPlaying() && player().getCurrentItem().uri.equals(EP + "2.wav"));
        click(R.id.prev);
        await(() -> player().isPlaying() && player().getCurrentItem().uri.equals(EP + "3.wav"));
        click(R.id.stop);
        await(() -> player().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two clicks on the repeat indicator end in ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenu() throws Exception {
        open();
        longPress(2, "Stream");
        await(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28931_Episode.class.getName(), episode.getComponent().getClassName());
        // Streaming row 2 made it the current track, so goto_current_track opens the episode
        // screen at index 2.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());

        AudioItem before = ((PodcastListAdapter) list().getAdapter()).getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh replaces the item objects, so comparing by identity detects the reload even
        // though the titles stay the same.
        await(() -> ((PodcastListAdapter) list().getAdapter()).getItem(0) != before);
        assertEquals("Podcast28931 episode 3", text(0, R.id.row_title));
    }

    @Test
    public void startReconcilesTheCacheWithTheFilesOnDisk() throws Exception {
        open();
        longPress(0, "Download");
        await(() -> cache().isDownloaded(EP + "3.wav"));
        // The file is removed behind the cache's back; the second open must notice and drop the
        // entry.
        assertTrue(new File(cache().getFilePath(EP + "3.wav")).delete());
        open();
        await(() -> !cache().isDownloaded(EP + "3.wav"));
        assertEquals("", text(0, R.id.row_status));
    }

    @Test
    public void offlineOffersNoDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline, so only Stream is offered.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertEquals(Arrays.asList("Stream"), longPress(0, null));
    }

    @Test
    public void staleSavedListIsExpandedFromTheFeedAgain() throws Exception {
        // Saved two days back, so the screen expands from the feed again and row 0 shows episode
        // 3, not "Old episode".
        saveList(EP + "1.wav", "Old episode", System.currentTimeMillis() - 2 * 86400000L);
        open();
        assertEquals("Podcast28931 episode 3", text(0, R.id.row_title));
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        // The stub server answers 404 for this path, and the screen shows the server's answer as a
        // toast.
        saveList("http://localhost:18080/audio/missing", "Missing episode", System.currentTimeMillis());
        open(1);
        longPress(0, "Download");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(cache().isDownloaded("http://localhost:18080/audio/missing"));
    }

    @Test
    public void downloadInProgressCanBeCancelled() throws Exception {
        // The download of this URI stays in DOWNLOADING long enough for the test to cancel it.
        String endless = "http://localhost:18080/stream";
        saveList(endless, "Endless episode", System.currentTimeMillis());
        open(1);
        longPress(0, "Download");
        await(() -> cache().getStatus(endless) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(longPress(0, "Cancel download").contains("Cancel download"));
        // Once cancelled, the item leaves DOWNLOADING and is not counted as downloaded.
        await(() -> cache().getStatus(endless) != CacheItem.CacheState.DOWNLOADING);
        assertFalse(cache().isDownloaded(endless));
    }
}
