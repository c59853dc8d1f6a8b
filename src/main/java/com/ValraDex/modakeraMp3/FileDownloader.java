/*
 * Runs downloads as an IntentService: intents without an action queue up and run one at a time on
 * the worker thread, each streaming the response into TO_PATH and broadcasting its stage through
 * AudioCacheSaver with the start extras attached. Cancel intents are caught on the main thread in
 * onStartCommand and recorded in cancelTimes, which the worker's read loop checks.
 */
package com.ValraDex.modakeraMp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one file at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was started with.
 * FileDownloader.action.CANCEL stops the downloads of FROM_URI started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.ValraDex.modakeraMp3.FileDownloader.broadcast.";

    /** The time of the last CANCEL of each URI. */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, not queued behind the download it stops.
        if (intent != null && "com.ValraDex.modakeraMp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI"),
                    intent.getLongExtra("com.ValraDex.modakeraMp3.extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel reaches this point only after the downloads queued before it, and is skipped
        // because it has an action.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.ValraDex.modakeraMp3.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.ValraDex.modakeraMp3.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.ValraDex.modakeraMp3.extra.TO_PATH"));
        try {
            // Sent before connecting, so a connection failure is still followed by ERROR.
            AudioCacheSaver.broadcast(this, BROADCAST + "DOWNLOADING", intent);
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ValraDex.modakeraMp3.extra.ACCEPT_HEADER"));
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the class of the code: 200 to 299 pass, while 404 / 100 =
                // 4 fails.
                if (code / 100 != 2)
                    throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ValraDex.modakeraMp3.extra.UNACCEPTABLE_MIME_TYPES");
                // Prefix match: an entry "text/" rejects "text/html; charset=UTF-8". No content
                // type or no list skips the check.
                if (type != null && unacceptable != null)
                    for (String unacceptableType : unacceptable)
                        if (type.startsWith(unacceptableType))
                            throw new IOException(getString(R.string.download_error_type, type));
                // getContentLength gives -1 when the server sends no length, and that -1 goes out
                // as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long shownMillis = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancel is checked before every read, so the copy stops within one 8192-byte
                    // chunk; read returns -1 at end of stream and ends the loop.
                    while (!isCancelled(fromUri, timestamp) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // at most two progress updates a second
                        if (System.currentTimeMillis() - shownMillis >= 500) {
                            // shownMillis starts at 0, so the first chunk always sends progress.
                            shownMillis = System.currentTimeMillis();
                            Intent progress = new Intent();
                            progress.putExtra("com.ValraDex.modakeraMp3.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.ValraDex.modakeraMp3.extra.TOTAL_BYTES", totalBytes);
                            // putExtras copies the start extras on, so a listener can tell which
                            // download the progress belongs to.
                            AudioCacheSaver.broadcast(this, BROADCAST + "PROGRESS", progress.putExtras(intent));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel ends the loop just as end of stream does, so it is checked again here and
            // the partial file is deleted.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                AudioCacheSaver.broadcast(this, BROADCAST + "CANCELLED", intent);
            } else
                AudioCacheSaver.broadcast(this, BROADCAST + "DOWNLOADED", intent);
        } catch (IOException ex) {
            // Any IOException, including the status and type checks, deletes the partial or empty
            // file and reports its message.
            file.delete();
            Intent error = new Intent();
            error.putExtra("com.ValraDex.modakeraMp3.extra.ERROR_MESSAGE", ex.getMessage());
            AudioCacheSaver.broadcast(this, BROADCAST + "ERROR", error.putExtras(intent));
        }
    }

    /**
     * Example: a download with timestamp 1000 is stopped by a CANCEL carrying 1500, but a retry
     * with timestamp 2000 is not, as only the latest cancel time per URI is kept.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelMillis = cancelTimes.get(fromUri);
        return cancelMillis != null && cancelMillis >= timestamp;
    }
}
