/*
 * Drives AudioCacheService under Robolectric, with a local StubServer as the download source. Each
 * test sends command intents with startService or calls the service object directly, then waits
 * for the LocalBroadcastManager broadcasts that the receiver collects. setUp starts the server,
 * registers the receiver for the six cache broadcasts and creates the service through AppHost;
 * tearDown stops and unregisters them. await consumes one matching broadcast per call, so a test
 * expecting the same action twice must await it twice. Foreground state is read from the service's
 * shadow, not from the service itself.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.modakeraMp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The download cache (jobs C1-C5) through intents and the bound calls, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name below is this prefix plus a suffix, so a broadcast matches only
     * if the full concatenated string agrees.
     */
    private static final String P = "com.ValraDex.modakeraMp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on the main looper and drained by await; a broadcast no test awaits stays
     * here until the test ends, since JUnit builds a new instance per test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The port passed in is 0, so base is built from getPort rather than from a fixed number.
        server = new StubServer(0).start();
        base = "http://127.0.0.1:" + server.getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // Every category on an incoming intent must also be in the filter, so without
        // CATEGORY_DEFAULT any broadcast carrying that category would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new AppHost();
        // cache is the service object that every direct call in the tests goes to.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** C1, C5: DOWNLOAD with autoplay, the bound calls on the result, then ALREADY_IN_CACHE. */
    @Test
    public void downloadAndPlay() throws Exception {
        String uri = base + "/audio/one.wav";
        // The autoplay target is an immutable broadcast PendingIntent; when the service fires it,
        // it shows up as an ordinary application broadcast in the shadow, not in the local list.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = command("DOWNLOAD");
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        app.startService(download);

        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = cache.getFilePath(uri);
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory(), "one.wav").getPath(), path);
        // 44 + 32000 = 32044 bytes must be on disk, so the whole body was written.
        assertEquals(44 + 2 * 8000 * 2, new File(path).length()); // the stub server's 2 s WAV tone
        assertEquals(P + "PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(cache.hasItem(uri) && cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertFalse(inForeground(cache));

        // A second request for a cached URI still returns true, but answers with ALREADY_IN_CACHE
        // and the same path instead of downloading again, and never enters the foreground.
        assertTrue(cache.downloadFile(uri, false));
        assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(inForeground(cache));
    }

    /** C2 (and C1's progress notification): a download shows its progress while it runs; cancelled, it leaves no file. */
    @Test
    public void cancel() throws Exception {
        // The test relies on /stream still sending when cancelDownload is called, so the download
        // is caught mid-way.
        String uri = base + "/stream";
        assertTrue(cache.downloadFile(uri, false));
        assertTrue(inForeground(cache));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends only when the notification's text is the last path segment "stream" and
        // its progress is above zero, i.e. at least one progress update was posted.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && "stream".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));
        cache.cancelDownload(uri);
        // Cancelling is asynchronous, hence the wait; afterwards the partial file must be gone and
        // the service out of the foreground.
        host.await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(inForeground(cache));
    }

    /** C3: DELETE removes the file and announces it; a file that cannot go gives unable_to_delete_file. */
    @Test
    public void delete() throws Exception {
        String uri = base + "/audio/two.wav";
        cache.downloadFile(uri, false);
        String path = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        Intent delete = command("DELETE");
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));

        // a path that will not delete: a folder with a file in it
        cache.downloadFile(uri, false);
        // After a fresh download the file is swapped for a non-empty directory at the same path,
        // which File.delete cannot remove.
        await(P + "AudioCache.broadcast.DOWNLOADED");
        new File(path).delete();
        new File(path, "inside").mkdirs();
        // deleteCachedFile returns true before the delete runs; the failure arrives later as ERROR
        // carrying unable_to_delete_file formatted with the path.
        assertTrue(cache.deleteCachedFile(uri));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // the service goes before a delete ends: the delete still ends and is announced
        String one = base + "/audio/one.wav";
        cache.downloadFile(one, false);
        String onePath = await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(cache.deleteCachedFile(one));
        // onDestroy is called right after the delete is queued, so this checks that the pending
        // delete still finishes and still broadcasts DELETED.
        cache.onDestroy();
        assertEquals(onePath, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(onePath).exists());
    }

    /** C4, C5: the index (with a saved playback position) survives a save and a load; loadAndMerge takes in an old file and deletes it. */
    @Test
    public void saveLoadAndMerge() throws Exception {
        // With no index file under this name, selecting it yields an ERROR broadcast instead of
        // LOADED.
        cache.selectFile("audio_cache.dat");
        await(P + "AudioCache.broadcast.ERROR"); // no index file yet
        // The position goes into the in-memory index first; the SAVE_CACHE intent then writes it
        // to audio_cache.dat.
        cache.setProgress("http://host/a.mp3", 1234);
        Intent save = command("SAVE_CACHE");
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        app.startService(save);
        await(P + "AudioCache.broadcast.SAVED");

        // A separate AudioCacheMap holding only b.mp3 at 777 is written into the app's files
        // directory, to be merged later.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress("http://host/b.mp3", 777);
        old.save(app.getFileStreamPath("Podcast28931_cache.dat"));
        // a new process: a new service, an empty registry
        cache.onDestroy();
        // Registering null under the file name, together with onDestroy and a new AppHost, leaves
        // no index in memory, so the 1234 read below can only come from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        await(P + "AudioCache.broadcast.LOADED");
        assertEquals(1234, cache.getProgress("http://host/a.mp3"));

        cache.loadAndMerge("Podcast28931_cache.dat");
        // The test waits until the old file is gone, then expects both positions: a.mp3 from the
        // loaded index and b.mp3 from the merged file.
        host.await(() -> !app.getFileStreamPath("Podcast28931_cache.dat").exists());
        assertEquals(777, cache.getProgress("http://host/b.mp3"));
        assertEquals(1234, cache.getProgress("http://host/a.mp3"));
    }

    /** Offline nothing starts; a server error and an HTML answer end in ERROR with their text. */
    @Test
    public void downloadFailures() throws Exception {
        // With a disconnected active network, downloadFile refuses at once: it returns false,
        // never enters the foreground and records no state (NONE).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String missing = base + "/audio-missing.wav";
        assertFalse(cache.downloadFile(missing, false));
        assertFalse(inForeground(cache));
        assertEquals(CacheState.NONE, cache.getStatus(missing));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Back online, the request is accepted, and the missing file ends in ERROR whose message
        // contains the status code 404.
        assertTrue(cache.downloadFile(missing, false));
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, cache.getStatus(missing));

        String page = base + "/page.html";
        // An HTML answer is rejected by its content type: the message names text/html and no file
        // is left at the cache path.
        assertTrue(cache.downloadFile(page, false));
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(inForeground(cache));
    }

    /**
     * An explicit intent with no data, aimed at AudioCacheService, with the action built from the
     * command name.
     */
    private Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * True only if a foreground notification was posted and stopForeground has not been called
     * since.
     */
    private static boolean inForeground(Service service) {
        ShadowService shadow = shadowOf(service);
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    /** Runs the app until the broadcast comes; returns it. */
    private Intent await(String action) throws Exception {
        // A one-element array because the lambda cannot assign a local; the loop keeps the last
        // match, so with two queued DOWNLOADED intents the newer is returned and only it is
        // removed.
        Intent[] found = new Intent[1];
        host.await(() -> {
            for (Intent intent : broadcasts)
                if (action.equals(intent.getAction()))
                    found[0] = intent;
            return found[0] != null;
        });
        // Removing the returned intent means a later await for the same action needs a new
        // broadcast.
        broadcasts.remove(found[0]);
        return found[0];
    }
}
