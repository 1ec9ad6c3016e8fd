/*
 * Tests the playlist managers of all seven audio screens through their intents and local
 * broadcasts. EXPAND with a save, LOAD, SAVE, CANCEL, a bad file and a missing or stale file are
 * each checked for the broadcasts and the stored status they produce. A loopback HTTP host serves
 * the stub files, and every URL reaches it through a proxy setting made once per class. Each
 * manager class names its static accessors differently, so call() tries several names. handle()
 * invokes onHandleIntent directly on the test thread. The main looper is idled only in drain(),
 * which is where the heard broadcasts arrive.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the actions, broadcasts and class names.
     */
    private static final String P = "com.mivorio.dev341420.app412749.";
    /**
     * Prefix of every extra the managers read or send.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /** each audio screen with the id it gives its playlist */
    private static final String[][] SCREENS = {
            {"Audioplayer_1626060172_966a81a8db", "playlist_0"}, {"Audioplayer_1626060865_e8b81e76f7", "playlist_1"},
            {"Audioplayer_1626061099_5aa6bd0c65", "playlist_2"}, {"Audioplayer_1626061181_c34dbab976", "playlist_4"},
            {"Audioplayer_1626061264_251839acd7", "playlist_3"}, {"Audioplayer_1626061392_c51c4ea9c0", "playlist_5"},
            {"Audioplayer_1626061504_f8c7e91069", "playlist_6"}};
    /**
     * Shared by all tests in the class; started before the first test and stopped after the last.
     */
    private static HttpServer host;
    private static ProxySelector proxies;
    /** set by a test to hold the feed's answer until it counts feedGo down */
    private static volatile CountDownLatch feedAsked, feedGo;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /**
     * The arrays name the stream host at localhost:8765. Its requests go, through a proxy setting, to a
     * host on a free port serving the stream host's files (stubs/streamhost/www).
     */
    @BeforeClass
    public static void startHost() throws IOException {
        // Loopback address on port 0, so the system picks a free port that the proxy reads back
        // with getAddress().
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            try {
                if (feedAsked != null) {
                    feedAsked.countDown();
                    feedGo.await();
                }
                // The request path is resolved under the stub folder. A missing file throws before
                // any headers are sent, and finally still closes the exchange.
                byte[] body = Files.readAllBytes(Paths.get("stubs/streamhost/www", exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                // Rethrown as IOException because the handler may only throw that.
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        host.start();
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is proxied to the host, whatever host name or port it names.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, host.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void stopHost() {
        ProxySelector.setDefault(proxies);
        host.stop(0);
    }

    @Test
    public void eachManagerExpandsItsScreensArraysSavesThemAndLoadsThemBack() throws Exception {
        for (String[] s : SCREENS) {
            Class<?> manager = Class.forName(P + s[0] + "_PlaylistManager");
            Service pm = (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
            listen(s[0]);
            // the empty template the screen registers before EXPAND
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            template.id = s[0] + "/" + s[1];
            // Registers the empty template that EXPAND fills in, under whichever setter this
            // manager has.
            call(manager, "setSharedPlaylist setCurrentPlaylist setLoadedPlaylist", template.build());
            String file = s[0] + "_playlist.json";

            // SAVE_AFTER_EXPANDING makes one intent give two broadcasts, in this order.
            handle(pm, expand(s[0]).putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true));
            assertEquals(s[0], Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), drain());

            handle(pm, new Intent(P + s[0] + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", file)
                    .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(s[0], Arrays.asList("PLAYLIST_LOADED"), drain());
            assertEquals(ExpandStatus.FRESH, call(manager, "readStatus getStatus", app));
            Playlist loaded = (Playlist) call(manager, "getSharedPlaylist getCurrentPlaylist getLoadedPlaylist");
            assertEquals(template.id, loaded.id);
            // the feed's two episodes take its place, their addresses resolved against the feed's
            assertEquals(Arrays.asList("tone_a.wav", "tone_b.wav", "http://localhost:8765/track1.wav",
                    "http://localhost:8765/track2.wav", "http://localhost:8765/stream",
                    "http://localhost:8765/episode1.wav", "http://localhost:8765/episode2.wav"), Arrays.asList(loaded.files));
        }
    }

    @Test
    public void aMissingPlaylistIsNotFoundAndOnePastTheMaxAgeStale() throws Exception {
        String screen = "Audioplayer_1626061181_c34dbab976";
        Audioplayer_1626061181_c34dbab976_PlaylistManager pm =
                Robolectric.buildService(Audioplayer_1626061181_c34dbab976_PlaylistManager.class).create().get();
        listen(screen);
        Intent load = new Intent(P + screen + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", "p.json");
        // The first load comes before any save, so no file exists and the status is NOT_FOUND.
        pm.onHandleIntent(load);
        Audioplayer_1626061181_c34dbab976_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("a", "b").build());
        pm.onHandleIntent(new Intent(P + screen + ".PlaylistManager.action.SAVE").putExtra(X + "FILENAME", "p.json"));
        // With a 5 ms pause, the saved file is older than the 1 ms maximum age given next, so the
        // load reports STALE.
        Thread.sleep(5);
        // putExtra changes the same intent, so the second load adds the age limit to the first
        // one's filename.
        pm.onHandleIntent(load.putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), drain());
        assertEquals(ExpandStatus.STALE, Audioplayer_1626061181_c34dbab976_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpandAndALoad() throws Exception {
        String screen = "Audioplayer_1626061392_c51c4ea9c0";
        Audioplayer_1626061392_c51c4ea9c0_PlaylistManager pm =
                Robolectric.buildService(Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.class).create().get();
        listen(screen);
        Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("a", "b").build());
        pm.onHandleIntent(new Intent(P + screen + ".PlaylistManager.action.SAVE").putExtra(X + "FILENAME", "p.json"));
        // The latches hold the feed's answer, so the expand is still running when CANCEL arrives.
        feedAsked = new CountDownLatch(1);
        feedGo = new CountDownLatch(1);
        // The expand runs on its own thread, because it blocks inside the feed request.
        Thread worker = new Thread(() -> pm.onHandleIntent(expand(screen)));
        worker.start();
        feedAsked.await(10, TimeUnit.SECONDS);
        // Sent through onStartCommand on the test thread while the worker is blocked, as a real
        // start would arrive beside a running intent.
        pm.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
        feedGo.countDown();
        worker.join(10000);
        // Cleared so later requests to the host are not held.
        feedAsked = null;
        // a load that was running when CANCEL came
        pm.onHandleIntent(Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), drain());
        assertEquals(ExpandStatus.CANCELLED_LOADING, Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.readStatus(app));
    }

    @Test
    public void aLoadThatFailsWithoutThrowingEndsInErrorLoading() throws Exception {
        // The file goes to the app's private files, which the managers read by name.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String[] s : SCREENS) {
            Class<?> manager = Class.forName(P + s[0] + "_PlaylistManager");
            Service pm = (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
            listen(s[0]);
            handle(pm, new Intent(P + s[0] + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", "bad.json"));
            assertEquals(s[0], Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), drain());
            assertEquals(s[0], ExpandStatus.ERROR_LOADING, call(manager, "readStatus getStatus", app));
        }
    }

    @Test
    public void anExpandHandledAfterACancelEndsCancelledWithOneError() throws Exception {
        for (String[] s : SCREENS) {
            Class<?> manager = Class.forName(P + s[0] + "_PlaylistManager");
            Service pm = (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
            listen(s[0]);
            Playlist playlist = new Playlist.PlaylistBuilder(s[0] + "/" + s[1], "t").build();
            call(manager, "setSharedPlaylist setCurrentPlaylist setLoadedPlaylist", playlist);
            // The cancel comes before the expand is handled, and that expand must still end
            // cancelled, with exactly one error broadcast.
            pm.onStartCommand(new Intent(P + s[0] + ".PlaylistManager.action.CANCEL"), 0, 1);
            handle(pm, expand(s[0]));
            assertEquals(s[0], Arrays.asList("ERROR CANCELLED_EXPANDING"), drain());
            assertEquals(s[0], ExpandStatus.CANCELLED_EXPANDING, call(manager, "readStatus getStatus", app));
        }
    }

    /** An EXPAND as the screens send it, with their four track arrays. */
    private Intent expand(String screen) {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND");
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String[] a : arrays) {
            // Resource ids are looked up by name per screen; getIdentifier gives 0 when the screen
            // has no such array.
            intent.putExtra(X + a[0] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + a[1], "array", app.getPackageName()));
        }
        return intent;
    }

    /** Hears the manager's broadcasts as "NAME" or "NAME STATUS". */
    private void listen(String screen) {
        // Only this screen's actions are in the filter. Receivers left from earlier screens in a
        // loop hear nothing from the current screen.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Keeps the action's last dotted part and adds any STATUS extra. For example, the
                // PLAYLIST_NOT_LOADED broadcast with status STALE becomes "PLAYLIST_NOT_LOADED
                // STALE".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> drain() {
        // LocalBroadcastManager delivers through the main looper, so idling first lets the queued
        // broadcasts reach heard.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(heard);
        heard.clear();
        return result;
    }

    private static void handle(Service pm, Intent intent) throws Exception {
        // Found by reflection because onHandleIntent is protected and each manager is a different
        // class. A throw inside it arrives wrapped in InvocationTargetException.
        Method method = pm.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(pm, intent);
    }

    /** Calls the first of the named static methods the manager has: each names its own. */
    private static Object call(Class<?> manager, String names, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            // A method matches when its name is one of the space-separated names and it takes as
            // many parameters as args. The null target means only static methods work.
            if (Arrays.asList(names.split(" ")).contains(method.getName()) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }
}
