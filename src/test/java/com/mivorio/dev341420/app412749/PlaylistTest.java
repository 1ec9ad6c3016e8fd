/*
 * Checks Playlist from outside under Robolectric: building it with PlaylistBuilder.addTracks,
 * saving and reloading it through PlaylistLoader in the app's private files, stepping it under
 * each repeat mode, shuffling it, and expanding a feed served by a local HTTP server into its
 * episodes. Each test builds its own playlist.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds n tracks, e.g. n = 3 gives t0.wav, t1.wav, t2.wav, with the same names as files,
     * titles and descriptions and a copy as track types; callers care only about the count and the
     * repeat mode.
     */
    private static Playlist build(int n, Playlist.RepeatMode repeat) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) files[i] = "t" + i + ".wav";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("S/playlist_0", "S");
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, files.clone()).build();
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("S/playlist_0", "Songs");
        builder.ownerName = "com.example.S";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "Live"}, new String[] {"d1", "d2", "d3"}, new String[] {"asset", "URL", "stream"}).build();
        // The index and the artist are changed after build, so the round trip is shown to carry
        // them too.
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Songs", loaded.title);
        assertEquals("com.example.S", loaded.ownerName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertArrayEquals(playlist.files, loaded.files);
        assertArrayEquals(new String[] {"A", "B", "Live"}, loaded.titles);
        assertArrayEquals(playlist.descriptions, loaded.descriptions);
        // Track types come back in lower case: "URL" went in and "url" is expected.
        assertArrayEquals(new String[] {"asset", "url", "stream"}, loaded.trackTypes);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertTrue(loaded.getItem(2).source.isLive());
        assertTrue(loaded.getItem(1).isCacheable());
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void loadFailures() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Unparsable content, unlike a missing file, does not throw: the loader records the
        // failure and toPlaylist yields null.
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = build(3, Playlist.RepeatMode.OFF);
        // With OFF the first manual next lands on 0, and previous there stays put.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // On the last track a manual next stays where it is, but a completed track ends playback,
        // shown as index -1.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = build(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completing index 2 of 3 goes to 0, and previous from 0 goes
        // back to 2.
        all.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = build(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion; a manual next still moves from 1 to 2.
        one.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnce() {
        Playlist playlist = build(20, Playlist.RepeatMode.OFF);
        AudioItem first = playlist.getItem(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        StringBuilder order = new StringBuilder();
        // Steps until Set.add returns false at the first index seen twice; reaching 20 distinct
        // indices before that shows each track came up once.
        for (playlist.next(Playlist.AdvanceReason.MANUAL); seen.add(playlist.getCurrentIndex()); playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order.append(playlist.getCurrentIndex()).append(',');
        }
        assertEquals(20, seen.size());
        // If the order were uniformly random, a start of 0,1,2,3,4 would have odds of 1 in
        // 20·19·18·17·16 = 1,860,480.
        assertTrue(order.toString(), !order.toString().startsWith("0,1,2,3,4,"));
        // Shuffling changes only the play order; position 0 keeps the same item.
        assertEquals(first, playlist.getItem(0));
    }

    @Test
    public void feedEntryIsReplacedByItsEpisodes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>Ep 1</title><description>First</description><enclosure url=\"media/ep1.mp3\"/></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://other/ep2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/pod/feed.xml");
            // Other paths get 404; a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("S/playlist_0", "S");
            builder.files = new String[] {"a.wav"};
            builder.titles = new String[] {"A"};
            builder.descriptions = new String[] {""};
            builder.trackTypes = new String[] {"asset"};
            Playlist playlist = builder.addTracks(new String[] {base + "/pod/feed.xml"}, new String[] {"Podcast"},
                    new String[] {""}, new String[] {"feed"}).build();
            // The feed entry becomes its two episodes after the preset track: media/ep1.mp3
            // resolves against the feed's directory, the absolute address is kept, and titles come
            // from the items, not the channel.
            assertArrayEquals(new String[] {"a.wav", base + "/pod/media/ep1.mp3", "http://other/ep2.mp3"}, playlist.files);
            assertArrayEquals(new String[] {"A", "Ep 1", "Ep 2"}, playlist.titles);
            assertEquals("First", playlist.descriptions[1]);
            assertTrue(playlist.getItem(1).isCacheable());

            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("S/playlist_0", "S");
            // A feed that answers 404, or a builder cancelled before build, makes build return
            // null.
            assertNull(missing.addTracks(new String[] {base + "/gone.xml"}, new String[] {"P"}, new String[] {""}, new String[] {"feed"}).build());
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("S/playlist_0", "S");
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedMakesAListExpandableAndNoTracksMakeAnEmptyList() {
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1626060172_966a81a8db_track_types, R.array.Audioplayer_1626060172_966a81a8db_track_files));
        // No tracks still gives a playlist, of size 0, unlike the null failures above.
        Playlist empty = new Playlist.PlaylistBuilder("S/playlist_0", "S").build();
        assertNotNull(empty);
        assertEquals(0, empty.size());
    }
}
