/*
 * Drives AudioCacheService under Robolectric with a local HTTP server and a receiver that records
 * each local broadcast action without the package prefix. The server answers audio bytes, an HTML
 * page or a 404. Most tests start a command, take the next started downloader, loader or saver
 * intent, and run that helper's handler by hand on the test thread. They then drain the main
 * looper so the results posted back are applied. The cancel tests use a Device, whose run calls
 * let real worker threads go on for a given time.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamhost.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; recorded broadcasts have it cut off, so they read
     * like "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev341420.app412749.";
    /**
     * The fixed body the server returns for every found path, which downloaded files are compared
     * with.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    /**
     * Every service built goes here so that tearDown destroys those still alive; tests that swap a
     * service out remove it first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML content type, so a test can make the downloader
            // fetch a page instead of audio.
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A length of 0 means a chunked reply, so the body can be written after the
                // headers without a known length.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        for (String result : new String[] {"SAVED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCacheUpdater.broadcast." + result);
        // The default category is listed so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : controllers)
            controller.destroy();
        // putCache is static, so a record set left under audio_cache.dat would outlive this test;
        // putting null leaves the next test to start without it.
        AudioCacheService.putCache("audio_cache.dat", null);
        server.stop(0);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Sends an action as the screens do. */
    private void send(String action, String uri) {
        // The intent names the service class and carries the uri as the FROM_URI extra.
        // onStartCommand is called directly, and the looper is drained so that everything it posts
        // has run before the caller checks.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        service.onStartCommand(intent.putExtra(P + "extra.FROM_URI", uri), 0, 1);
        idle();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        do {
            // Started intents are popped in order, and those for other services are thrown away
            // until one for cls appears; the result is null when none is left.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Does what the downloader's worker thread does with the request. */
    private static void runDownloader(Intent request) {
        // A fresh downloader handles the request on the test thread in place of its worker. The
        // looper is drained afterwards so the results it posts reach the cache service.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CacheItem.CacheState state(String uri) {
        return service.getCacheItem(uri).state;
    }

    @Test
    public void downloadsTrackAnswersRepeatAndDeletesIt() throws Exception {
        String uri = base + "track.mp3";
        send("DOWNLOAD", uri);
        runDownloader(nextStarted(FileDownloader.class));
        // A successful download is expected at audio_cache/track.mp3 under the app's files
        // directory, holding exactly BODY.
        File file = new File(app.getFilesDir(), "audio_cache/track.mp3");
        assertTrue(service.isDownloaded(uri));
        assertEquals(file.getAbsolutePath(), service.getItemPath(uri));
        assertEquals(new String(BODY), new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertTrue(broadcasts.containsAll(java.util.Arrays.asList("AudioCache.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        // Once the download ends, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a repeat only answers, and leaves the "Downloading" notification down
        send("DOWNLOAD", uri);
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // An item already downloaded must start no new downloader request.
        assertEquals(null, nextStarted(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", uri);
        // Deletion finishes asynchronously, so the test waits up to about five seconds for
        // DELETED.
        for (int i = 0; i < 500 && !broadcasts.contains("AudioCache.broadcast.DELETED"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // A deleted item stays known to the cache and falls back to READY.
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void failedAddressOrHtmlPageEndsInError() {
        // Both a 404 and an HTML reply must end in ERROR and leave no file named after the uri.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            send("DOWNLOAD", base + name);
            runDownloader(nextStarted(FileDownloader.class));
            assertEquals(name, CacheItem.CacheState.ERROR, state(base + name));
            assertFalse(name, new File(AudioCacheMap.cacheDirectory, name).exists());
        }
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfQueuedDownloadSkipsItAndKeepsNoFile() {
        String uri = base + "queued.mp3";
        send("DOWNLOAD", uri);
        Intent download = nextStarted(FileDownloader.class);
        // The download request is taken but not handled yet, which stands for it waiting in the
        // downloader's queue.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        service.cancelDownload(uri);
        Intent cancel = nextStarted(FileDownloader.class);
        // This is the case under test: onStartCommand sees the cancel before either request is
        // handled. The download, handled afterwards, must then end CANCELLED without a file.
        downloader.onStartCommand(cancel, 0, 2);
        // the queue then reaches the download, and the cancel request after it
        downloader.onHandleIntent(download);
        downloader.onHandleIntent(cancel);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
        assertFalse(new File(AudioCacheMap.cacheDirectory, "queued.mp3").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfRunningDownloadStopsItAtOnceAndKeepsNoFile() throws Exception {
        // the device runs the downloader, which queues its intents on its worker thread
        controllers.remove(0).destroy();
        Device device = new Device();
        service = device.service(AudioCacheService.class);
        // the live stream keeps sending: its download never ends by itself
        StreamHost host = StreamHost.start(0, new File(StreamHost.DEFAULT_FOLDER));
        try {
            String uri = "http://127.0.0.1:" + host.getPort() + "/stream";
            send("DOWNLOAD", uri);
            File file = new File(AudioCacheMap.cacheDirectory, "stream.bin");
            // Waits up to 100 steps of 50 ms for the stream's first bytes to reach disk, so the
            // cancel meets a download that is really running.
            for (int i = 0; i < 100 && file.length() == 0; i++)
                device.run(50);
            // a track queued behind the stream
            String queuedUri = base + "track.mp3";
            send("DOWNLOAD", queuedUri);
            // The cancel is sent after the track's request, so it has to stop the running stream
            // without waiting behind the track.
            service.cancelDownload(uri);
            device.run(2000);
            assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
            assertFalse(file.exists());
            // the queue then reaches the track, which only the stream's cancel came before
            assertEquals(CacheItem.CacheState.DOWNLOADED, state(queuedUri));
            assertTrue(new File(AudioCacheMap.cacheDirectory, "track.mp3").exists());

            // a cancel that names no address stops whatever is running
            send("DOWNLOAD", uri);
            for (int i = 0; i < 100 && file.length() == 0; i++)
                device.run(50);
            // This CANCEL carries no FROM_URI extra.
            app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
            device.run(2000);
            assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
            assertFalse(file.exists());
        } finally {
            host.stop();
        }
    }

    /**
     * The cache file, and then its temporary copy, are pipes: the updater waits in its load, or in its save,
     * until the test feeds or drains them, and the cancel and the stopped service's destroy come first.
     */
    @Test
    public void cancelWhileTheUpdaterLoadsOrSavesSendsOnlyCancelled() throws Exception {
        Device device = new Device();
        // A real record file, kept.dat, with one entry is written first. Its bytes are what the
        // test later feeds into the pipe as the records being loaded.
        AudioCacheMap records = new AudioCacheMap();
        records.setPath(base + "kept.mp3", "kept.mp3");
        records.save(app, "kept.dat", null);
        byte[] kept = Files.readAllBytes(app.getFileStreamPath("kept.dat").toPath());
        File file = app.getFileStreamPath("other.dat");
        Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", base + "track.mp3")
                .putExtra(P + "extra.PATH", "track.mp3");
        // other.dat becomes a named pipe, so the updater's load blocks in its read until the test
        // writes to it.
        mkfifo(file);
        // In the first pass the cancel comes while the load is blocked. In the second pass the
        // load is let through, then the save blocks on a second pipe, other.dat.tmp, and the
        // cancel comes there.
        for (boolean duringSave : new boolean[] {false, true}) {
            broadcasts.clear();
            AudioCacheUpdater updater = device.service(AudioCacheUpdater.class);
            app.startService(request);
            // Returns once the worker has set cacheTask, which marks the load as under way.
            Object load = awaitTask(device, updater, null);
            if (duringSave) {
                mkfifo(app.getFileStreamPath("other.dat.tmp"));
                // Writing the records into the pipe releases the load, and the next wait lasts
                // until cacheTask changes to the save's flag.
                Files.write(file.toPath(), kept);
                awaitTask(device, updater, load);
            }
            app.startService(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class));
            // 200 ms lets the cancel, and the stop and destroy that come with it, run while the
            // worker is still blocked.
            device.run(200);
            if (duringSave)
                Files.readAllBytes(app.getFileStreamPath("other.dat.tmp").toPath());
            else
                Files.write(file.toPath(), kept);
            device.run(500);
            // Even though the blocked step then completes, only CANCELLED may be broadcast, never
            // SAVED.
            assertTrue("during save: " + duringSave, broadcasts.contains("AudioCacheUpdater.broadcast.CANCELLED"));
            assertFalse("during save: " + duringSave, broadcasts.contains("AudioCacheUpdater.broadcast.SAVED"));
        }
    }

    private static void mkfifo(File file) throws Exception {
        // Runs the system mkfifo command, so the test needs a host that has it; a non-zero exit
        // fails the test at once.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    }

    /** Waits until the updater's worker holds a cancel flag other than the one given. */
    private static Object awaitTask(Device device, AudioCacheUpdater updater, Object other) {
        Object task = null;
        // Polls up to 200 times, 10 ms of device time apart, and returns the last value read,
        // which may still be null or equal to other if the wait ran out.
        for (int i = 0; i < 200 && (task == null || task == other); i++) {
            device.run(10);
            task = ReflectionHelpers.getField(updater, "cacheTask");
        }
        return task;
    }

    @Test
    public void recordsAreSavedAndLoadedByANewServiceKeepingThoseMadeBeforeSwitchTo() throws Exception {
        String uri = base + "track.mp3";
        send("DOWNLOAD", uri); // reaches the fresh service before a screen binds
        Intent download = nextStarted(FileDownloader.class);
        // switchTo starts an AudioCacheLoader, whose handler runs by hand before the download
        // finishes. The record made by the earlier DOWNLOAD must survive that load.
        service.switchTo("audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        runDownloader(download);
        // The finished download starts an AudioCacheSaver, which is run by hand to write
        // audio_cache.dat.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Destroying the first service and dropping the shared record set means the new service
        // can learn of the track only by loading the file.
        controllers.remove(0).destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        service = newService();
        service.switchTo("audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();
        assertTrue(service.isDownloaded(uri));
        assertEquals(new File(AudioCacheMap.cacheDirectory, "track.mp3").getAbsolutePath(), service.getItemPath(uri));
    }
}
