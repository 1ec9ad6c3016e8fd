/*
 * STAND-IN, not part of the app: a small Shoutcast-style stream host for runs and tests on this
 * machine, in place of the internet radio hosts the playlists name.
 *
 * It serves the files of one folder over HTTP (http://localhost:<port>/<file>: tracks, a podcast
 * feed, download sources), a live audio stream at /stream (also /;) and the stream's status line at
 * /7.html, built from its own state: "current,status,peak,max,unique,bitrate,song title", where
 * current = listeners connected to /stream now, peak = the most at once since start,
 * unique = their distinct addresses, max and bitrate as configured, song = the looped file's name.
 * The stream loops the first *.mp3 of the folder, paced at the configured bitrate; with no mp3 there
 * it sends a generated 440 Hz tone as an 8 kHz, 8-bit WAV (64 kbps). A listener beyond the maximum
 * gets 503, as a full Shoutcast host answers.
 *
 * Start it standalone:  java stubs/streamhost/StreamHost.java [port [folder]]
 * Settings (system properties; main arguments win): streamhost.port (8765; 0 = a free port),
 * streamhost.www (stubs/streamhost/www), streamhost.max (32), streamhost.bitrate (128, kbps).
 * From code: StreamHost.start(0, folder) ... getPort() ... stop().
 */
package streamhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamHost {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FOLDER = "stubs/streamhost/www";
    private static final int TONE_RATE = 8000;

    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    /** one loop of the stream; header goes once to each listener first */
    private final byte[] loop;
    private final byte[] header;
    private final String streamType;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean running = true;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "streamhost");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer server;

    private StreamHost(int port, File folder, int maxListeners, int configuredBitrate) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        File[] mp3s = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        if (mp3s != null && mp3s.length > 0) {
            Arrays.sort(mp3s);
            loop = Files.readAllBytes(mp3s[0].toPath());
            header = new byte[0];
            streamType = "audio/mpeg";
            songTitle = mp3s[0].getName().substring(0, mp3s[0].getName().length() - 4);
            bitrate = configuredBitrate;
        } else {
            loop = new byte[TONE_RATE];
            for (int i = 0; i < loop.length; i++) {
                loop[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / TONE_RATE));
            }
            header = wavHeader();
            streamType = "audio/wav";
            songTitle = "Tone 440 Hz";
            bitrate = TONE_RATE * 8 / 1000;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a host serving folder; port 0 takes a free port. Max and bitrate come from the settings. */
    public static StreamHost start(int port, File folder) throws IOException {
        return new StreamHost(port, folder, Integer.getInteger("streamhost.max", 32),
                Integer.getInteger("streamhost.bitrate", 128));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("streamhost.port", DEFAULT_PORT);
        File folder = new File(args.length > 1 ? args[1] : System.getProperty("streamhost.www", DEFAULT_FOLDER));
        StreamHost host = start(port, folder);
        System.out.println("StreamHost: " + folder.getAbsolutePath() + " at http://localhost:" + host.getPort()
                + "/ (stream /stream, status /7.html)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/stream") || path.equals("/;")) {
                sendStream(exchange);
            } else {
                sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // status 1: the looped source is always on air
            line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + escape(songTitle);
        }
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", streamType);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", songTitle);
            // The reply is a plain HTTP 200 status line, and an Icy-MetaData request header is
            // ignored, so no icy-metaint title blocks are interleaved with the audio; a Shoutcast
            // v1 server answers ICY 200 OK and can embed the current song title in the stream when
            // asked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // a tenth of a second of audio every 100 ms
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int position = 0;
            while (running) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, loop.length - position);
                    out.write(loop, position, n);
                    position = (position + n) % loop.length;
                    left -= n;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the host stops
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** 8 kHz, 8-bit mono PCM of unknown (maximal) length */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(TONE_RATE).putInt(TONE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }
}
