/*
 * Drives MetadataTask, AssetInfoLoader and UrlInfoLoader through one helper and checks what
 * reaches the shared listener and callback. Every delivered value is appended to results in call
 * order, so each test reads its outcome by index. Shoutcast cases use a live StreamHost or a bare
 * JDK HttpServer on loopback. Tag cases seed Robolectric's shadow MediaMetadataRetriever under the
 * data source each loader is expected to open.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamhost.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Failures go in as "url code" strings and successes as the delivered object, so a null entry
     * can only come from onShoutcastInfo or onTrackInfo.
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /** runs the task as a screen does, then delivers its result on the main looper */
    private <P> void run(AsyncTask<P, Void, ?> task, P[] params) throws Exception {
        task.execute(params);
        task.get();
        // Anything the task posts to the main looper, such as AsyncTask's onPostExecute, stays
        // queued until this idle, so without it nothing reaches results before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReportsTheStreamHostsStatus() throws Exception {
        // The folder holds no mp3, so the host streams its tone: bitrate 8000 * 8 / 1000 = 64 and
        // title "Tone 440 Hz". Max is 32 unless streamhost.max is set.
        StreamHost host = StreamHost.start(0, Files.createTempDirectory("www").toFile());
        HttpURLConnection stream = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + "/stream").openConnection();
        try {
            // getInputStream returns only after the host sends its 200 headers, which it does
            // after registering this connection, so status reads one current, peak and unique
            // listener.
            InputStream in = stream.getInputStream();
            in.read(new byte[64]);

            run(new MetadataTask(listener), new String[]{"http://localhost:" + host.getPort() + "/stream"});

            ShoutcastInfo info = (ShoutcastInfo) results.get(0);
            assertEquals(1, results.size());
            assertEquals("1,1,1,32,1,64,Tone 440 Hz", info.currentListeners + "," + info.serverStatus + ","
                    + info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + ","
                    + info.bitrate + "," + info.getSongTitle());
        } finally {
            stream.disconnect();
            host.stop();
        }
    }

    @Test
    public void metadataTaskReportsEachFailureThenNull() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.start();
        // Closing the socket frees a port that nothing listens on, so the connection is refused
        // and the task reports -2.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With no contexts yet, the status page the task fetches for this URL answers 404, giving
        // -1.
        String noStatusPage = "http://127.0.0.1:" + bare.getAddress().getPort() + "/;";
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        try {
            run(new MetadataTask(listener), new String[]{noStatusPage});
            run(new MetadataTask(listener), new String[]{unreachable});
            run(new MetadataTask(listener), new String[]{"rtsp://127.0.0.1/live"});
            // Once /7.html exists but holds no comma-separated status line, the same URL fails
            // with -3 instead.
            bare.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>Welcome</body></html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            run(new MetadataTask(listener), new String[]{noStatusPage});
        } finally {
            bare.stop(0);
        }
        assertEquals(noStatusPage + " -1", results.get(0));
        assertEquals(unreachable + " -2", results.get(2));
        assertEquals("rtsp://127.0.0.1/live 0", results.get(4));
        assertEquals(noStatusPage + " -3", results.get(6));
        assertEquals(8, results.size());
        // Each failing run adds two entries, the error string and then a null from
        // onShoutcastInfo, so four runs give eight.
        for (int i = 1; i < 8; i += 2) {
            assertNull(results.get(i));
        }
    }

    @Test
    public void assetInfoLoaderReportsTheTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The shadow retriever answers by DataSource key, not by reading the empty file, so offset
        // 0 and length 100 must match below.
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoLoader(callback), new AssetFileDescriptor[]{fd});

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void urlInfoLoaderFallsBackToAlbumArtistAndDateAndGivesNullWithoutTags() throws Exception {
        // Tags are keyed by the plain path, so the loader must turn the file URL into
        // "/music/a.mp3"; no artist or album is seeded.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");

        run(new UrlInfoLoader(callback), new String[]{"file:///music/a.mp3"});
        run(new UrlInfoLoader(callback), new String[]{"http://localhost/none.mp3"});

        TrackInfo info = (TrackInfo) results.get(0);
        // Artist falls back to the album artist, the date yields year 2008, and the unset album
        // prints as "null".
        assertEquals("Band null 2008", info.artist + " " + info.album + " " + info.year);
        // A URL with no seeded tags yields a null TrackInfo, not an error.
        assertNull(results.get(1));
    }
}
