package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private final List<String> results = new ArrayList<>();

    private final RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
        @Override
        public void onStreamInfo(final StreamInfo info) {
            results.add(info.currentListeners + "/" + info.status + "/" + info.peakListeners + "/" + info.maxListeners
                    + "/" + info.uniqueListeners + "/" + info.bitrate + "/" + info.getSongTitle());
        }

        @Override
        public void onError(final String html, final int code) {
            results.add(html + " " + code);
        }
    };

    private void fetch(final String streamUrl) throws Exception {
        final RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheSevenValuesOfTheStreamsStatusPageAndReportsAnUnreachableStream() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] page = "<html><body>3,1,10,100,5,128,Song, Artist</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            fetch("http://127.0.0.1:" + closedPort + "/stream");
        } finally {
            server.stop(0);
        }

        assertEquals("3/1/10/100/5/128/Song, Artist", results.get(0));
        assertEquals("http://127.0.0.1:" + closedPort + "/stream " + RemoteInfoTask.ERROR_CONNECTION, results.get(1));
    }
}
