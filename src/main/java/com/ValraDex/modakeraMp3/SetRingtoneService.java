/*
 * Handles intents one at a time on IntentService's worker thread. For each one it reads the item,
 * folder and type, inserts a media store row, streams the track into the new entry and sets that
 * entry as the default. The result goes only to the app's own receivers, through
 * LocalBroadcastManager.
 */
package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: it registers a copy of
 * the track in the shared Ringtones, Notifications or Alarms folder with the media store, writes the
 * track into it, makes it the default sound of that type and broadcasts RINGTONE_SET, or ERROR when
 * a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ValraDex.modakeraMp3.SetRingtoneService.";

    /** The AudioItem to set (Parcelable). */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's folder, which an asset's path is relative to (may be null or ""). */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra counts as a ringtone. Any type other than notification or alarm gets the
        // Ringtones folder, but the IS_ flags compare the type as given, so an unknown type sets
        // none of them.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            directory = Environment.DIRECTORY_RINGTONES;
        // The copy is named after the uri's last path segment. For example, ".../audio/tone.wav"
        // gives "tone.wav", which is also the display name and the input for the MIME guess.
        final String name = Uri.parse(item.uri).getLastPathSegment();

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A track without a title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The copy is flagged only as the chosen sound type, not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 on, the media store places the file itself; before, the app names its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the app picks the full path itself, so the public folder must
            // exist before the row names a file in it.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        // Starts as ERROR, so any path that does not reach the end of the try reports failure,
        // including a null uri from insert.
        String result = BROADCAST_ERROR;
        Uri uri = null;
        try {
            // insert returns null when the media store refuses the row; nothing is copied then and
            // ERROR is broadcast.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // The default is set only after the copy has finished, so a copy that throws never
                // becomes the sound.
                copy(openTrack(item, folder), getContentResolver().openOutputStream(uri));
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // The copy failed: its entry goes too.
            if (uri != null)
                getContentResolver().delete(uri, null, null);
        }

        final Intent broadcast = new Intent(result);
        // Intent filters require every category of an intent, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's data: an asset (its path relative to the playlist's folder), a local file or a remote file. */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        // The asset path gets the folder in front only when the folder is non-empty. For example,
        // folder "podcasts" and uri "chime.wav" give "podcasts/chime.wav", while a null folder
        // gives "chime.wav".
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        if (item.isLocalFile())
            return new FileInputStream(Uri.parse(item.uri).getPath());
        // Anything else is fetched as a URL. This runs on the worker thread, where network access
        // is allowed.
        return new URL(item.uri).openStream();
    }

    /**
     * Closing out completes the write into the media store entry; both streams are owned and
     * closed here.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
            out.close();
        }
    }
}
