/*
 * Drives the Audioplayer_1626061264_251839acd7 screen through the ScreenTest base: rows are
 * tapped, player controls pressed and context-menu groups chosen with choose(row, group), with
 * device.run called between steps before the AudioService, views, dialogs, toasts and started
 * intents are read. In these tests group 6 opens track info, 2 sets the notification sound, 3 the
 * alarm sound, 4 shares, 12 downloads, 13 cancels and 19 deletes a download.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class Screen2518Test extends ScreenTest<Audioplayer_1626061264_251839acd7> {
    public Screen2518Test() {
        super(Audioplayer_1626061264_251839acd7.class);
    }

    @Test
    public void listPlaysTheTappedTrackAndFollowsTheService() {
        // Seven rows, with the first feed episode at position 5.
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);

        // Tapping row 2 starts the service on the third track, and the pause button is shown while
        // it plays.
        screen.onItemClick(2);
        device.run(500);
        AudioService service = device.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Track 3", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        device.run(500);
        assertEquals("Track 4", service.getCurrentItem().title);
        // After a pause the play button is visible again.
        screen.findViewById(R.id.pause).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        screen.onItemClick(2);
        device.run(500);
        screen.findViewById(R.id.indicator_repeat).performClick();
        option(R.id.shuffle_mode_on);
        AudioService service = device.service(AudioService.class);
        // One click on the repeat indicator is expected to give ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A fresh screen must read the modes back rather than start from defaults.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked states are set from the current
        // modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = adapter().getItem(5);
        option(R.id.refresh);
        device.run(1500);
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);
        // Same title but a different object: refresh builds the expanded items anew instead of
        // keeping the old ones.
        assertNotSame(before, adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsTagsAndTheStreamStatus() {
        // The artist tag is registered for TRACK3 before the dialog reads it.
        ShadowMediaMetadataRetriever.addMetadata(TRACK3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(2, 6);
        device.run(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        closeDialog();

        choose(4, 6);
        device.run(1500);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 4 holds the live stream, as the alarm refusal in the set-as-sound test also shows.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
    }

    @Test
    public void setAsSoundAsksForBothGrantsAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings is denied first, so choosing the sound has to send the user to the system
        // settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With write-settings now allowed, the returned result leads on to the storage permission;
        // granting it starts SetRingtoneService with the notification type chosen by group 2.
        screen.onActivityResult(50, 0, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = startedService(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", -1));

        choose(4, 3);
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningText() {
        choose(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCanBeCancelledDeletedAndIsPlayedFromTheFile() {
        // The list of played sources is taken before playback so its last entry can be checked
        // afterwards.
        List<DataSource> played = played();
        assertEquals("6 1 2 3 4 11 12 14", groups(2));
        choose(2, 12);
        device.run(1500);
        // After the download, groups 11 and 12 give way to 18 and 19.
        assertEquals("6 1 2 3 4 14 18 19", groups(2));
        screen.onItemClick(2);
        device.run(300);
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Playing the downloaded track uses the cache file's path as its source.
        assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK3)), played.get(played.size() - 1));

        choose(2, 19);
        device.run(500);
        assertFalse(cache.isDownloaded(TRACK3));

        // the live stream's address never ends: its download is still running when the cancel goes to the downloader
        adapter().getItem(2).uri = "http://localhost:8765/stream";
        choose(2, 12);
        // While the never-ending download runs, the row offers group 13 to cancel it.
        assertEquals("6 1 2 3 4 13 16 17 18", groups(2));
        choose(2, 13);
        assertEquals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", device.lastSentAction());
    }

    @Test
    public void turningTheDeviceKeepsThePlaybackAndTheTrackInfo() {
        screen.onItemClick(2);
        device.run(300);
        choose(3, 6);
        device.run(500);
        controller.recreate();
        // recreate makes a new activity, so screen must be fetched again.
        screen = controller.get();
        device.run(500);
        assertEquals("Track 3", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The track-info dialog opened on row 3 before the turn is still showing afterwards.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
