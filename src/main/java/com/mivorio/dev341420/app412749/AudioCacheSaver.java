/*
 * Saves the AudioCacheMap registered with AudioCacheService under the request's file name, one
 * request at a time on the IntentService worker thread. On Android O and later each start puts the
 * service in the foreground with a low-importance saving notification. onHandleIntent removes that
 * notification after broadcasting the result. onDestroy trips the current CancelFlag, so an
 * unfinished save discards its temporary file.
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

import java.io.IOException;

/**
 * IntentService that saves the audio cache map registered under a name to the file of that name.
 * It reports SAVED, CANCELLED or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private CancelFlag cancelFlag;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The same quiet channel as AudioCacheUpdater's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every create.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Secret lock-screen visibility and no badge, lights or vibration keep the saving
            // notice unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so on O and later it must go foreground at once.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // The resource ID doubles as the notification ID, so repeated starts update one
            // notification instead of adding more.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cancelFlag != null)
            cancelFlag.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
        // A missing name, or a name with no registered map, gives ERROR without touching any file.
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        if (map != null) {
            cancelFlag = new SimpleCancelFlag();
            try {
                map.save(this, name, cancelFlag);
                // save() returns normally when cancelled, so the flag, not an exception, separates
                // CANCELLED from SAVED.
                result = cancelFlag.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the result so a receiver can tell which save finished.
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
        // This runs after every request, and passing true also removes the notification.
        stopForeground(true);
    }
}
