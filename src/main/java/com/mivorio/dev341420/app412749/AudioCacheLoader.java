/*
 * Runs load requests one at a time on the IntentService worker thread. For each request a fresh
 * AudioCacheMap reads the named file, and only a complete, uncancelled load is registered under
 * that name. Destroying the service trips the current CancelFlag, so a long read stops between
 * records.
 */
package com.mivorio.dev341420.app412749;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads a named audio cache file, registers the map with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast carrying the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    private CancelFlag cancelFlag;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelFlag != null)
            cancelFlag.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or empty name skips loading and reports ERROR.
        String name = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
        // ERROR also covers any IOException other than a missing file.
        String result = "ERROR";
        if (name != null && name.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            // Each request gets a new flag, and onDestroy cancels whichever flag is current.
            cancelFlag = new SimpleCancelFlag();
            try {
                map.load(this, name, cancelFlag);
                if (cancelFlag.isCancelled())
                    result = "CANCELLED";
                else {
                    // The map is registered before LOADED goes out, so the service finds it.
                    AudioCacheService.putCache(name, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result word is appended to the action, so a receiver picks an outcome by action, for
        // example the action ending in broadcast.LOADED.
        Intent broadcast = new Intent("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, including FILENAME, lets a receiver match the broadcast to
        // its request.
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }
}
