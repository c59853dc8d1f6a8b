/*
 * Drives the Audio68784 screen through Robolectric against a StubServer on localhost that serves
 * the tone, the live stream and its status page. Each test gets a fresh AppHost and screen, waits
 * until the feed track has been expanded, then acts through rows, buttons, menu items, dialogs and
 * permission answers. Waits go through host.await, so started services and the main looper
 * actually run between steps. Every media source is registered as 3000 ms long, so every track
 * plays and the seek bar and time labels have known values.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The audio screen's jobs (A1-A10), from the screen opened by Robolectric, with its services run for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio68784Test {
    /**
     * Row 1 plays this file, and its last path segment is what shared text and copies use.
     */
    private static final String TONE = "http://localhost:18080/audio/tone.wav";
    /**
     * Row 2 plays this live stream, whose status page backs the track info tests.
     */
    private static final String STREAM = "http://localhost:18080/stream";
    /**
     * Static because it serves every test. The failure test stops it and restarts it in a finally
     * block, so later tests still find it.
     */
    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Audio68784> controller;
    private Audio68784 screen;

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
        // Asset descriptors become "asset@" plus their start offset, so the chime's data source
        // here matches the string chime() builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String source : new String[] {TONE, STREAM, chime()}) {
            // Each source gets a 3000 ms length and no preparation delay, which a2 reads back as a
            // seek bar max of 3000 and a total of "0:03".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // A new host per test, closed in closeScreen, so no service or cache registration carries
        // over.
        host = new AppHost();
        open();
    }

    /** Opens the screen and waits for its list, expanded from the feed by its manager. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio68784.class).setup();
        screen = controller.get();
        // More than three rows means the feed track has been replaced by its episodes, since row 3
        // is the first episode.
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3);
    }

    @After
    public void closeScreen() {
        // The screen is destroyed before the services it bound to.
        controller.pause().stop().destroy();
        host.close();
    }

    /** The data source the bundled chime plays from. */
    private String chime() throws Exception {
        try (AssetFileDescriptor asset = app.getAssets().openFd("chime.wav")) {
            // This offset is what the transform in openScreen turns the chime's descriptor into.
            return "asset@" + asset.getStartOffset();
        }
    }

    /** Runs what the screen started (player, playlist manager, ringtone service) until the condition holds. */
    private void await(final Callable<Boolean> done) throws Exception {
        host.await(done);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay out views on its own, so the list is measured and laid out at
        // 480 by 2000 pixels on each call; without that, findViewHolderForAdapterPosition finds no
        // bound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(final int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(final int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void a1OpensWithTitleTheExpandedTrackListAndTheControls() {
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // Row 0 is the bundled chime; rows 1 and 2 are the tone and the live stream used by later
        // tests.
        assertEquals("Chime", rowTitle(0));
        // The feed track is expanded by the manager into the feed's episodes.
        assertTrue(rowTitle(3).startsWith("Audio68784 episode"));
        // Nothing plays yet, so the player area shows "No track" with the play button.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pick(final int position, final String title) throws Exception {
        row(position).performLongClick();
        // The long-press shows the context menu as a platform AlertDialog whose list items are the
        // MenuItems.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                // Every entry with that title is clicked, not just the first one.
                shadowOf(items).performItemClick(i);
            }
        }
        // await(() -> true) does exactly one round: it delivers started services and idles the
        // looper once.
        await(() -> true);
    }

    /** The text of a view of the shown track info dialog, null when that part is hidden. */
    private String info(final int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden parts give null, so tests can use assertNull to show that a section is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void click(final int id) throws Exception {
        screen.findViewById(id).performClick();
        await(() -> true);
    }

    private AudioService.PlayerState state() {
        // Reads the real AudioService the screen bound to, not the screen's own view of it.
        return host.service(AudioService.class).getPlayerState();
    }

    @Test
    public void a2PlaysATappedRowAndTheControlsFollowIt() throws Exception {
        click(R.id.play);   // no track played yet: the first one
        await(() -> state() == AudioService.PlayerState.Playing);
        assertEquals("Chime", text(R.id.track_title));
        // Tapping row 1 while the chime plays switches to the tone.
        row(1).performClick();
        await(() -> state() == AudioService.PlayerState.Playing);
        assertEquals("Tone", text(R.id.track_title));
        // The 3000 ms registered in openScreen gives the seek bar's max, and through TimeUtils the
        // "0:03" total.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        // While a track plays, pause takes the place of play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void a2ATrackTheLaunchNamesPlaysOnceTheListIsThere() throws Exception {
        // The screen from openScreen is closed first, so the one launched with AutoPlayTrack 1 is
        // the only one bound.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio68784.class,
                new Intent(app, Audio68784.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        // No separate wait for the list: the track plays only once the list has arrived, so
        // Playing shows both steps happened.
        await(() -> state() == AudioService.PlayerState.Playing);
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void p5ATrackThatCannotBePlayedLeavesItsMessageOnTheScreen() throws Exception {
        // Makes setting the tone's source throw, so playback ends in Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE), new IOException("not audio"));
        row(1).performClick();
        await(() -> state() == AudioService.PlayerState.Stopped);
        // The message stays in the title field after the player has stopped.
        assertEquals("Unable to play Tone", text(R.id.track_title));
    }

    @Test
    public void a3PausesResumesStepsAndStopsByButtonAndMenu() throws Exception {
        // The chime plays first, so next moves to Tone and prev moves back to Chime.
        row(0).performClick();
        await(() -> state() == AudioService.PlayerState.Playing);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, state());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, state());
        click(R.id.next);
        assertEquals("Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, state());
        // Plays again so that the menu's stop has something to stop.
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The menu path is checked apart from the button, with a wait because the state may change
        // only after the service runs.
        await(() -> state() == AudioService.PlayerState.Stopped);
    }

    @Test
    public void a4SeeksWithTheSeekBar() throws Exception {
        row(1).performClick();
        await(() -> state() == AudioService.PlayerState.Playing);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a user seek to 2000 ms, which shows as "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        // One round lets the seek reach the service and the screen update its time label.
        await(() -> true);
        assertEquals(2000, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void a5ShuffleAndRepeatFromIndicatorsAndMenuAreShownAndRemembered() throws Exception {
        // Each indicator click changes one mode and shows its new state in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // After one click the repeat indicator shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The menu then sets repeat to all tracks, replacing the indicator's value.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The modes are stored under AudioActivity's preferences name, not the screen's, as enum
        // names.
        SharedPreferences prefs = app.getSharedPreferences("com.ValraDex.modakeraMp3.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The next screen opens with them checked in its menu.
        controller.pause().stop().destroy();
        // open() waits for the new list, as openScreen does.
        open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called by hand, so the check marks are set from the stored modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void a6TrackInfoShowsTheStreamServersStatusThenAFilesTags() throws Exception {
        // Row 2 is the live stream, so the info comes from the server's status page through
        // RemoteInfoTask.
        pick(2, "Track info");
        // Waits until the info dialog has replaced any loading dialog.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // The title section joins the item title and the stream's song title with a blank line.
        assertEquals("Live stream\n\nStub Radio - live tone", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        // 32 is the max listeners value the stub server reports.
        assertTrue(info(R.id.shoutcast_text).contains("\nMax listeners: 32\nBitrate: "));
        // A stream has no file tags, so the artist section is hidden.
        assertNull(info(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second info on the same screen shows its own track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pick(1, "Track info");
        // isShowing rules out the stream dialog, which was closed but still has an artist view.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals("Tone", info(R.id.title_text));
        assertEquals("Stub Artist", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        // A file has no stream status, so that section is hidden; the description comes from the
        // item.
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A short tone downloaded from the server", info(R.id.description_text));
    }

    @Test
    public void a6FailuresSayWhatFailedAndAnUnreachableStreamIsNotAskedAgain() throws Exception {
        // The retriever throws for the chime; TrackInfoTask catches this as a RuntimeException and
        // reports it as a failure, which shows the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(chime()), new IllegalArgumentException("not audio"));
        pick(0, "Track info");
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast, so the next wait sees only the stream's own failure.
        ShadowToast.reset();
        // With the server down, the first stream request cannot connect.
        server.stop();
        try {
            pick(2, "Track info");
            await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // The second request for the same stream opens the dialog at once, so no wait is
            // needed before reading it.
            pick(2, "Track info");
            // The known bad server is skipped: the info dialog shows at once, without its status.
            assertEquals("Live stream", info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));
        } finally {
            server.start();
        }
    }

    private void allowWriteSettings(final int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which the screen checks
        // before setting a sound.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Answers the screen's storage permission request. */
    private void answerStorageRequest(final int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A denial only passes the result on; a grant must also update the shadow, so later
            // permission checks agree with it.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The answer is delivered by hand, as Robolectric shows no permission dialog.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    /**
     * Counts bytes one at a time and closes the stream; used to compare a copy with its source.
     */
    private static int size(final InputStream in) throws Exception {
        int size = 0;
        try (InputStream data = in) {
            while (data.read() != -1) {
                size++;
            }
        }
        return size;
    }

    @Test
    public void a7SetsATrackAsRingtoneThroughWriteSettingsAndStoragePermission() throws Exception {
        // Write settings start out refused, so the screen has to send the user to the system
        // settings page first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // Shared storage must count as mounted for the copy to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        pick(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this package alone.
        assertEquals("package:com.ValraDex.modakeraMp3", settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, as if the user had allowed it on that
        // page.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // SetRingtoneService copied the chime to shared storage and made the copy the ringtone.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // Equal sizes show that the whole chime was copied into the media store entry.
        assertEquals(size(app.getAssets().open("chime.wav")), size(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))));
    }

    @Test
    public void a7ADeniedStoragePermissionSetsNoSound() throws Exception {
        pick(0, "Set as alarm sound");
        // A denied answer must leave the default alarm sound unset after a round.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        await(() -> true);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void a8SharesATrackAndWhatIsPlaying() throws Exception {
        pick(1, "Share");
        // The share intent is started as is, not wrapped in a chooser.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", then the title and the track's uri.
        assertEquals("Listening to Tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        await(() -> state() == AudioService.PlayerState.Playing);
        shadowOf(screen).clickMenuItem(R.id.share);
        // A bundled asset is shared by its asset path rather than a URL.
        assertEquals("Listening to Chime chime.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void a9RefreshExpandsAgainAndTheListIsSavedOnStopAndLoadedOnReturn() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the list refreshes, the refresh item shows its expanded action view, which
        // collapses when expansion ends.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        File saved = new File(app.getFilesDir(), "Audio68784_playlist.json");
        // The earlier file is deleted, so its reappearance proves a save on stop.
        assertTrue(saved.delete());
        controller.pause().stop();
        await(saved::exists);
        // On return the list comes from the saved file, not from the feed.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renames one saved episode, so the list after return proves it was read from the file.
        Files.write(saved.toPath(), json.replace("Audio68784 episode 3", "Saved episode").getBytes(StandardCharsets.UTF_8));
        // restart and resume bring back the same screen instance without a new onCreate.
        controller.restart().resume();
        await(() -> "Saved episode".equals(rowTitle(3)));
    }

    @Test
    public void a10GoToCurrentTrackSaysThereIsNone() {
        // Nothing has played on a fresh screen, so there is no current track.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
