package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast hosts and the SHOUTcast stream server, which these machines cannot reach.
 * It serves RSS 2.0 feeds (/Audio68784/feed.xml, /Podcast28931/feed.xml, /Podcast28935/feed.xml) whose
 * enclosures point back at it, generated tones as WAV files (/audio/NAME.wav), an endless live tone
 * (/stream) with its SHOUTcast v1 status page (/7.html, from the listeners connected now), and an HTML
 * page (/page.html). Any other path is 404. main(args) takes the port (default 18080) and runs until killed.
 */
public final class StubServer {
    static final int SAMPLE_RATE = 8000;   // mono, 16 bit: 128 kbps
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_TITLE = "Stub Radio - live tone";
    static final String[] FEEDS = {"Audio68784", "Podcast28931", "Podcast28935"};
    static final int EPISODES = 3;
    static final DateTimeFormatter RFC_822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    // Connected listeners by address: its size is the number of unique listeners now.
    private final Map<String, Integer> listenerAddresses = new ConcurrentHashMap<>();

    public StubServer(final int port) {
        this.port = port;
    }

    public static void main(final String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("StubServer listening on http://localhost:" + stub.getPort() + "/");
    }

    public synchronized StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (useful when started on port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(final HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                // The seven comma-separated fields follow a SHOUTcast v1 /7.html page, but the
                // second field, stream status, is always 1 here, while a real server reports 0
                // when no source is connected.
                send(ex, 200, "text/html", ("<html><body>" + currentListeners.get() + ",1," + peakListeners.get() + ","
                    + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html", "<html><body><p>Not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/audio/[A-Za-z0-9_-]+\\.wav")) {
                send(ex, 200, "audio/wav", toneWav(path.substring(7, path.length() - 4)));
            } else if (path.matches("/[A-Za-z0-9]+/feed\\.xml") && Arrays.asList(FEEDS).contains(path.substring(1, path.indexOf('/', 1)))) {
                send(ex, 200, "application/rss+xml; charset=utf-8",
                    feed(path.substring(1, path.indexOf('/', 1)), baseUrl(ex)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(final HttpExchange ex, final int status, final String type, final byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private String baseUrl(final HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + getPort());
    }

    /** An RSS 2.0 feed of EPISODES items, newest first, each with a WAV enclosure on this server. */
    static String feed(final String name, final String base) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\">\n<channel>\n<title>" + name + " feed</title>\n<link>" + base + "/" + name + "/</link>\n"
            + "<description>Episodes of " + name + "</description>\n");
        ZonedDateTime first = ZonedDateTime.of(2024, 1, 1, 9, 0, 0, 0, ZoneOffset.UTC);
        for (int i = EPISODES; i >= 1; i--) {
            String file = name + "_ep" + i;
            xml.append("<item>\n<title>").append(name).append(" episode ").append(i).append("</title>\n")
                .append("<description>Episode ").append(i).append(" of ").append(name)
                .append(": a short test tone.</description>\n")
                .append("<pubDate>").append(RFC_822.format(first.plusWeeks(i - 1)))
                .append("</pubDate>\n")
                .append("<author>").append(name).append(" Host</author>\n")
                .append("<enclosure url=\"").append(base).append("/audio/").append(file).append(".wav\" type=\"audio/wav\" length=\"")
                .append(toneWav(file).length).append("\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** A 2 s tone whose pitch (300..899 Hz) follows the name, as a WAV file. */
    static byte[] toneWav(final String name) {
        int hz = 300 + Math.floorMod(name.hashCode(), 600);
        byte[] pcm = tone(hz, 0, 2 * SAMPLE_RATE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(wavHeader(pcm.length));
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    /** 16-bit little-endian mono samples of a sine of hz, from sample index start. */
    static byte[] tone(final int hz, final long start, final int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * (start + i) / SAMPLE_RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static byte[] wavHeader(final int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    /** Endless tone in real time while the client stays connected; counts it as a listener meanwhile. */
    private void stream(final HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        listenerAddresses.merge(address, 1, Integer::sum);
        try {
            // Answers with plain HTTP 200 and chunked WAV audio, with no ICY status line, no icy-
            // headers and no in-stream title metadata even when a client asks for it, unlike a
            // SHOUTcast v1 server.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            int chunk = SAMPLE_RATE / 4;
            for (long sample = 0; !Thread.currentThread().isInterrupted(); sample += chunk) {
                out.write(tone(440, sample, chunk));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            currentListeners.decrementAndGet();
            listenerAddresses.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
        }
    }
}
