package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The podcast screen Podcast28931 opened by Robolectric, with the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28931Test {

    private static final String PKG = "com.ValraDex.modakeraMp3.";
    private static final String EP = "http://localhost:18080/audio/Podcast28931_ep";
    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Podcast28931 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Other test runs on this machine may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = new StubServer(18080).start();
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void servicesBindable() {
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + i + ".wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        bindable(AudioService.class, PKG + "audio.action.START");
        bindable(AudioCacheService.class, PKG + "AudioCache.action.START");
    }

    /** Robolectric hands the screen's bindService the real service's binder. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).get().onBind(intent));
    }

    private ServiceController<? extends Service> service(String name) {
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    private AudioService player() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    /** Runs the app until the condition holds: started services get their intents, the main looper runs. */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private void open() throws Exception {
        screen = Robolectric.buildActivity(Podcast28931.class).setup().get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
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
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        System.out.println("MENU " + entries + " connected=" + ConnectivityChecker.isDownloadAllowed());
        if (pick != null) {
            shadowOf(menu).clickOnItem(entries.indexOf(pick));
        } else {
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
        assertEquals("", text(0, R.id.row_status));
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        open();
        row(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast28931_Episode episode = Robolectric.buildActivity(Podcast28931_Episode.class, intent).setup().get();
        assertEquals("Podcast28931 episode 2", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Episode 2 of Podcast28931: a short test tone.",
                ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void downloadAndPlayThenDelete() throws Exception {
        open();
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), longPress(0, "Download and play"));
        await(() -> cache().isDownloaded(EP + "3.wav") && player().isPlaying());
        assertEquals(EP + "3.wav", player().getCurrentItem().uri);
        assertEquals("Downloaded", text(0, R.id.row_status));
        File file = new File(cache().getFilePath(EP + "3.wav"));
        assertTrue(file.exists());

        assertTrue(longPress(0, "Delete download").contains("Delete download"));
        await(() -> !file.exists() && ShadowToast.showedToast("Downloaded file deleted"));
        assertFalse(cache().isDownloaded(EP + "3.wav"));
    }
}
