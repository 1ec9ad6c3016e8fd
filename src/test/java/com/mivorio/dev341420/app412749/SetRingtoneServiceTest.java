/*
 * Runs SetRingtoneService on its own, outside any screen. setSound registers a local receiver for
 * the service's two result actions, builds the service with an intent naming the track, its kind
 * and the sound type, and handles that intent synchronously. It then idles the main looper so the
 * broadcast is delivered. Tests read the recorded action names and the rows the device's media
 * store received.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; the receiver strips it, so heard
     * holds bare names such as RINGTONE_SET.
     */
    private static final String P = "com.mivorio.dev341420.app412749.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final Device device = new Device();
    /**
     * Rows inserted through the device's media store, in insertion order.
     */
    private final List<ContentValues> inserted = device.mediaStore.rows;

    private void setSound(String uri, AudioItem.TrackType source, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", source));
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the work is done when it
        // returns, and idling the main looper then delivers the broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        setSound("tone_a.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET]", heard.toString());
        // The asset is copied into the public notifications folder under its own name, and the
        // copy must match the source in src/main/assets byte for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone_a.wav").toPath()), Files.readAllBytes(copy.toPath()));
        // The inserted row points at the copy and is flagged as a notification sound but not as a
        // ringtone.
        assertEquals(copy.getAbsolutePath(), inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(inserted.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(inserted.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The only inserted row gets id 1, and the default notification URI must point at it.
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
    }

    @Test
    public void missingTrackReportsAnError() {
        // A file path that does not exist ends with the ERROR action instead of RINGTONE_SET.
        setSound("/nowhere/x.wav", AudioItem.TrackType.FILE, RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", heard.toString());
    }
}
