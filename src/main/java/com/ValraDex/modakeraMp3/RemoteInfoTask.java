/*
 * Runs one HTTP GET in the background and cuts out the text between <body> and </body>. It splits
 * that text into six numbers and a title and builds a StreamInfo; every failure instead stores a
 * code in error and returns null. onPostExecute then uses that null to pick the listener call: a
 * StreamInfo goes to onStreamInfo, a null goes to onError with the saved URL and code. streamUrl
 * and error are written in the background and read on the main thread afterwards, so one instance
 * holds the state of one run.
 */
package com.ValraDex.modakeraMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 server: execute(streamUrl) reads
 * /7.html on the stream's host and port, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class RemoteInfoTask extends MetadataTask<String, StreamInfo> {
    /** No answer: the server could not be reached or the URL is not one. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered /7.html with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The answer is not a SHOUTcast v1 status. */
    public static final int ERROR_FORMAT = -3;

    /** Receives the result on the main thread. */
    public interface Listener {
        void onStreamInfo(StreamInfo info);

        /** streamUrl is the URL the task was given; code is one of the ERROR_ values. */
        void onError(String streamUrl, int code);
    }

    private final Listener listener;
    private String streamUrl;
    private int error;

    public RemoteInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(final String... urls) {
        streamUrl = urls[0];
        final String body;
        try {
            final URL stream = new URL(streamUrl);
            // Only the protocol, host and port are kept, so the stream's own path and query are
            // replaced by /7.html. A URL without a port gives -1, which URL takes as the
            // protocol's default port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode throws IOException when nothing answers, and that ends as
                // ERROR_CONNECTION.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                // disconnect runs on every path: after the body is read, after an HTTP error, and
                // when reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }

        // Both tags are searched in a lower-cased copy, so <BODY> matches too. For example,
        // "<html><body>1,1,5,32,3,128,Stub Radio - live tone</body></html>" yields 1,1,5,32,3,128
        // and the title.
        final int start = body.toLowerCase().indexOf("<body>");
        final int end = body.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            error = ERROR_FORMAT;
            return null;
        }
        // The song title is last and may hold commas itself.
        final String[] values = body.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means at least one field is missing.
        if (values.length < 7) {
            error = ERROR_FORMAT;
            return null;
        }
        try {
            // trim allows spaces around each number; a non-numeric or out-of-range value throws
            // NumberFormatException.
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        // A null result always means error was set, because every null return above assigns it
        // first.
        if (info != null)
            listener.onStreamInfo(info);
        else
            listener.onError(streamUrl, error);
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The whole body is decoded as UTF-8 at the end, so a multi-byte character split
            // across two 1024-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
