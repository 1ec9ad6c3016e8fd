/*
 * Plays the device's part for the Robolectric tests and the launcher. It keeps one instance of
 * each service the app starts or binds, gives every media source a fixed-length track, and takes
 * the media store's inserts. It also routes the playlists' stream-host address to a local host. A
 * Device must be built before the app starts anything, because its constructor clears static state
 * and registers the bindable services. run() then feeds queued start intents to those instances,
 * destroys the ones that stopped, and advances the main looper. startStreamHost() and
 * stopStreamHost() must be called as a pair, since the second restores the proxy setting the first
 * replaced.
 */
package com.mivorio.dev341420.app412749;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import streamhost.StreamHost;

/**
 * Does the device's part under Robolectric: runs the services that the app starts or binds (one instance
 * each, as Android keeps them), gives every media source to MediaPlayer as a playable track, and lets the
 * main looper and the services' worker threads run. It gives the app the device's media store (a stand-in) and
 * starts the stream-host stand-in.
 */
final class Device {
    /**
     * Every track MediaPlayer opens reports this length in milliseconds, whatever its source.
     */
    static final int TRACK_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so startService and bindService reach the same instance until
     * stopFinishedServices drops it.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The id of the last start delivered to each started service, compared with the id it passes
     * to stopSelf(int).
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Services registered for binding; stopFinishedServices never destroys these, whatever they do
     * with stopSelf.
     */
    private final java.util.Set<String> bound = new java.util.HashSet<>();
    /**
     * One counter for all services, so start ids are unique across services: the first delivery
     * gets 1, the next 2, and so on.
     */
    private int startId;
    private StreamHost host;
    /**
     * The selector in force before startStreamHost, put back by stopStreamHost.
     */
    private ProxySelector proxies;
    final MediaStoreStandIn mediaStore = new MediaStoreStandIn();

    /**
     * STAND-IN for the device's media store. The app targets API 28, where the media store takes a new audio
     * file by its path (_data); the host's own media store refuses that path. It keeps each row it is given
     * and answers its uri, numbered from 1.
     */
    static final class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids follow insertion order: the first insert answers the given uri with /1
            // appended, the second with /2.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * No query is answered; a caller gets a null cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Records a plain stopSelf(), which on Android stops a started service at once; Robolectric's own shadow
     * records it only as isStoppedBySelf(). The app's started services are all IntentServices.
     * robolectric.properties names it.
     */
    @Implements(IntentService.class)
    public static class PlainStop extends ShadowIntentService {
        /**
         * Volatile because the app may call stopSelf() on a service's worker thread while run()
         * reads the flag on the test thread.
         */
        volatile boolean stopped;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stopped = true;
        }
    }

    Device() {
        // a new device starts a new process: what an earlier test's process kept in static fields is gone
        forgetProcessState(AudioCacheService.class, AudioService.class, Audioplayer_1626060172_966a81a8db_PlaylistManager.class,
                Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class, Audioplayer_1626061099_5aa6bd0c65_PlaylistManager.class,
                Audioplayer_1626061181_c34dbab976_PlaylistManager.class, Audioplayer_1626061264_251839acd7_PlaylistManager.class,
                Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.class, Audioplayer_1626061504_f8c7e91069_PlaylistManager.class);
        // A zero preparation delay lets prepare() finish at once, and every data source plays for
        // TRACK_MS.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Content resolver calls for the media store's authority now reach mediaStore and add to
        // its rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // the cache first: AudioService binds it when created
        bindable(AudioCacheService.class, "com.mivorio.dev341420.app412749.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev341420.app412749.audio.action.START");
    }

    /**
     * Sets every static, non-final, reference-typed field of the given classes to null. Static
     * primitives keep their values and final fields are left alone.
     */
    private static void forgetProcessState(Class<?>... types) {
        for (Class<?> type : types) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive()) {
                    // Needed because the fields are usually private; without it set() throws
                    // IllegalAccessException.
                    field.setAccessible(true);
                    try {
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * Creates the single instance through service() and gives its onBind binder to Robolectric for
     * intents naming this action and class. A bind and a later start therefore meet the same
     * object.
     */
    private void bindable(Class<? extends Service> type, String action) {
        bound.add(type.getName());
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Starts the stream-host stand-in on a free port. The playlists name it at localhost:8765: a proxy setting
     * sends those requests to it.
     */
    StreamHost startStreamHost() throws IOException {
        // Port 0 makes the host take a free port, which the proxy below reads back with getPort().
        host = StreamHost.start(0, new File(StreamHost.DEFAULT_FOLDER));
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to localhost at StreamHost.DEFAULT_PORT are sent to the host.
                // Every other address connects directly.
                boolean named = "localhost".equals(uri.getHost()) && uri.getPort() == StreamHost.DEFAULT_PORT;
                return Collections.singletonList(named
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", host.getPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return host;
    }

    /** Stops the stream host and puts the proxy setting back. */
    void stopStreamHost() {
        // Needs a prior startStreamHost(); otherwise host is null and stop() throws
        // NullPointerException.
        ProxySelector.setDefault(proxies);
        host.stop();
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Runs the device for a while: started services get their intents, the loopers and worker threads run. */
    void run(long millis) {
        // The do-while makes at least one pass even when millis is 0. Each pass delivers the
        // queued starts, destroys services that have stopped, advances the main looper's clock by
        // 50 ms, and sleeps 20 ms of real time so worker threads can progress.
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            stopFinishedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and ends the run early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The action of the last service intent that the app sent and the device has not run yet. */
    String lastSentAction() {
        // getNextStartedService removes the intents it hands out, so the last one still listed is
        // the latest not yet delivered. With none pending this returns null.
        List<Intent> sent = shadowOf(app).getAllStartedServices();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    /**
     * A started service that isn't bound is destroyed once it stops itself plainly, or with its last start's id;
     * the next start makes a new one.
     */
    private void stopFinishedServices() {
        for (java.util.Iterator<Map.Entry<String, Integer>> i = lastStartIds.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Integer> started = i.next();
            Service service = services.get(started.getKey());
            // A plain stopSelf() always counts. stopSelf(id) counts only when id equals the last
            // delivered start: with starts 3 and 4 delivered, stopSelf(3) leaves the service
            // running.
            if (!bound.contains(started.getKey()) && (((PlainStop) Shadow.extract(service)).stopped
                    || shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == started.getValue())) {
                // Called directly because Robolectric does not destroy the instance. Removing it
                // from services makes the next start build a fresh one through service().
                service.onDestroy();
                services.remove(started.getKey());
                i.remove();
            }
        }
    }

    private void deliver(Intent intent) {
        // Clears stopped services first, so an intent sent after a stop reaches a new instance
        // rather than the destroyed one.
        stopFinishedServices();
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The id is recorded before onStartCommand runs, so a stopSelf(startId) made during it
            // is matched against this start.
            lastStartIds.put(type.getName(), ++startId);
            service(type).onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
