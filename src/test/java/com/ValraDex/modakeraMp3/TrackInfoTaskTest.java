package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private TrackInfo loaded;
    private Exception failure;

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onInfoLoaded(final TrackInfo info) {
            loaded = info;
        }

        @Override
        public void onTaskFailed(final Exception exception) {
            failure = exception;
        }
    };

    @Test
    public void httpTaskReadsTheTags() throws Exception {
        final String url = "http://localhost:18080/audio/tone.wav";
        final HashMap<String, String> headers = new HashMap<>();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, headers),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, headers),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, headers),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, headers),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new HttpMetadataTask(listener).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(failure);
        assertEquals("Tone Band Album 1999", loaded.title + " " + loaded.artist + " " + loaded.album + " " + loaded.year);
    }

    @Test
    public void assetTaskReportsAFileItCannotRead() throws Exception {
        final File file = File.createTempFile("track", ".mp3", RuntimeEnvironment.getApplication().getCacheDir());
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        final IllegalArgumentException unreadable = new IllegalArgumentException("not audio");
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(asset.getFileDescriptor(), 0L, file.length()), unreadable);

        new AssetInfoTask(listener).execute(asset).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(loaded);
        assertEquals(unreadable, failure);
    }
}
