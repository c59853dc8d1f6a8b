package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The download cache (jobs C1-C5) through intents and the bound calls, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.ValraDex.modakeraMp3.";

    private Application app;
    private StubServer server;
    private String base;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<Intent> broadcasts = new ArrayList<>();
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0).start();
        base = "http://127.0.0.1:" + server.getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bind();
    }

    @After
    public void tearDown() {
        server.stop();
        // LocalBroadcastManager and the cache registry are static: they outlive the test
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** C1, C5: DOWNLOAD with autoplay, the bound calls on the result, then ALREADY_IN_CACHE. */
    @Test
    public void downloadAndPlay() {
        String uri = base + "/audio/one.wav";
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        cache.onStartCommand(download, 0, ++startId);
        assertTrue(inForeground(cache));

        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = cache.getFilePath(uri);
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory(), "one.wav").getPath(), path);
        assertEquals(44 + 2 * 8000 * 2, new File(path).length()); // the stub server's 2 s WAV tone
        assertEquals(P + "PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(cache.hasItem(uri) && cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertFalse(inForeground(cache));

        assertTrue(cache.downloadFile(uri, false));
        assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(inForeground(cache));
    }

    /** C2: a download cancelled while it runs leaves no file and takes the notification down. */
    @Test
    public void cancel() {
        String uri = base + "/stream";
        assertTrue(cache.downloadFile(uri, false));
        runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING && new File(cache.getFilePath(uri)).length() > 0);
        cache.cancelDownload(uri);
        runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(inForeground(cache));
    }

    /** C3: DELETE removes the file and announces it; a file that cannot go gives unable_to_delete_file. */
    @Test
    public void delete() {
        String uri = base + "/audio/two.wav";
        cache.downloadFile(uri, false);
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", uri);
        cache.onStartCommand(delete, 0, ++startId);
        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));

        // a path that will not delete: a folder with a file in it
        cache.downloadFile(uri, false);
        await(P + "AudioCache.broadcast.DOWNLOADED");
        new File(path).delete();
        new File(path, "inside").mkdirs();
        assertTrue(cache.deleteCachedFile(uri));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** C4, C5: the index (with a saved playback position) survives a save and a load; loadAndMerge takes in an old file and deletes it. */
    @Test
    public void saveLoadAndMerge() throws IOException {
        cache.selectFile("audio_cache.dat");
        await(P + "AudioCache.broadcast.ERROR"); // no index file yet
        cache.setProgress("http://host/a.mp3", 1234);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        cache.onStartCommand(save, 0, ++startId);
        await(P + "AudioCache.broadcast.SAVED");

        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress("http://host/b.mp3", 777);
        old.save(app.getFileStreamPath("Podcast28931_cache.dat"));
        stopServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = bind();
        fresh.selectFile("audio_cache.dat");
        await(P + "AudioCache.broadcast.LOADED");
        assertEquals(1234, fresh.getProgress("http://host/a.mp3"));

        fresh.loadAndMerge("Podcast28931_cache.dat");
        runUntil(() -> !app.getFileStreamPath("Podcast28931_cache.dat").exists());
        assertEquals(777, fresh.getProgress("http://host/b.mp3"));
        assertEquals(1234, fresh.getProgress("http://host/a.mp3"));
    }

    /** Offline nothing starts; a server error and an HTML answer end in ERROR with their text. */
    @Test
    public void downloadFailures() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String missing = base + "/audio-missing.wav";
        assertFalse(cache.downloadFile(missing, false));
        assertFalse(inForeground(cache));
        assertEquals(CacheState.NONE, cache.getStatus(missing));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(cache.downloadFile(missing, false));
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, cache.getStatus(missing));

        String page = base + "/page.html";
        assertTrue(cache.downloadFile(page, false));
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(inForeground(cache));
    }

    private AudioCacheService bind() {
        AudioCacheService service = (AudioCacheService) start(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        return binder.reference.get();
    }

    private Service start(Class<? extends Service> type) {
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type).create());
        return services.get(type).get();
    }

    private void stopServices() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    private static boolean inForeground(Service service) {
        ShadowService shadow = shadowOf(service);
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    /** Runs the services the code starts and the main looper until the broadcast comes; returns it. */
    private Intent await(String action) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : broadcasts)
                if (action.equals(intent.getAction()))
                    found[0] = intent;
            return found[0] != null;
        });
        broadcasts.remove(found[0]);
        return found[0];
    }

    private void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    start(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException ex) {
                    throw new AssertionError(ex);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException ex) { }
        }
    }
}
