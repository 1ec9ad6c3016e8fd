/*
 * An intent service that records one audio item as downloaded in a cache map file and reports the
 * outcome. It loads the map named in the request, sets the key's path, pins the key, marks it
 * DOWNLOADED and saves the map back under the same filename. Each outcome (saved, cancelled or
 * error) goes out as a local broadcast carrying the request's extras. On Android O and newer,
 * every non-null start intent puts the service in the foreground first. A cancel request is acted
 * on in onStartCommand through the shared volatile cacheTask, while the worker thread checks its
 * own flag after load or save returns.
 */
package com.mivorio.dev341420.app412749;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Needs all three extras (cache filename, key, path) to be non-empty; otherwise the request
     * ends in an error broadcast.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev341420.app412749.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Handled in onStartCommand on the main thread, because onHandleIntent runs queued intents one
     * at a time and would only see it after the current job had finished.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app412749.AudioCacheUpdater.action.CANCEL";

    private static final String EXTRA_KEY = "com.mivorio.dev341420.app412749.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev341420.app412749.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app412749.extra.AUDIO_CACHE_FILENAME";

    /**
     * All three result broadcasts copy the triggering intent's extras, so a receiver can tell
     * which key and path the result belongs to.
     */
    private static final String CANCELLED_ACTION = "com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ERROR_ACTION = "com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.ERROR";
    private static final String SAVED_ACTION = "com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.SAVED";

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Set only when startForeground was called, so stopForeground is called only while the
     * notification is up.
     */
    private boolean isForeground;
    /**
     * Written on the worker thread and read on the main thread, hence volatile; it holds the flag
     * of the load or save in progress and is null between them.
     */
    private volatile CancelFlag cacheTask;
    private LocalBroadcastManager broadcaster;

    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CANCELLED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers and the saved broadcast depend on this being set before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, which matches the only branch that posts the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs for every non-null intent, cancel requests included, so even a cancel briefly
            // raises the notification before it is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            // The worker may be blocked inside load or save at this point, so cancelling here lets
            // that job end early; stopSelf then ends the service.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cacheTask != null)
                    cacheTask.cancel();

                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A load or save still running when the service is torn down is cancelled rather than left
        // to finish.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A break from this label skips the error broadcast and goes straight to the foreground
        // cleanup at the end.
        handled:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            final AudioCacheMap cache = new AudioCacheMap();
                            // Kept in a local as well, so the flag checked after load is this
                            // job's own even if the field is cleared meanwhile.
                            final CancelFlag loadTask = cacheTask = new SimpleCancelFlag();
                            try {
                                cache.load(this, cacheFilename, loadTask);
                                // A cancelled load sends only the cancelled broadcast, and the map
                                // is not changed or saved.
                                if (!loadTask.isCancelled()) cacheTask = null;
                                else {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handled;
                                }
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error; continue with an empty map
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handled;
                            }

                            // For example, key K with path P ends up as a pinned, DOWNLOADED entry
                            // with path P in the saved file.
                            cache.setPath(key, path);
                            cache.setPinned(key, true);
                            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                try {
                                    final CancelFlag saveTask = cacheTask = new SimpleCancelFlag();
                                    cache.save(this, cacheFilename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handled;
                                    }
                                    cacheTask = null;

                                    Intent result = new Intent();
                                    result.setAction(SAVED_ACTION);
                                    result.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) result.putExtras(intent.getExtras());
                                    broadcaster.sendBroadcast(result);

                                    // Success skips the error broadcast below.
                                    break handled;
                                } catch (IOException e) {
                                    // A failed save falls through to the error broadcast.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Reached when an extra is missing or empty, or when the save threw.
                broadcastError(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }

        // The foreground state is dropped after each request; the next start intent raises it
        // again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
