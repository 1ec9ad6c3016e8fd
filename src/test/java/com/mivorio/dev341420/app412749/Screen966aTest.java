/*
 * Drives the Audioplayer_1626060172_966a81a8db screen, whose resource arrays PlaylistTest checks
 * for a feed, through the ScreenTest base: rows are tapped or given a context-menu group, and
 * assertions read the player, views, dialogs, toasts, started intents and the device's media store
 * after device.run. Setting a sound is followed here to its effects on storage, the media store
 * and the default notification sound.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class Screen966aTest extends ScreenTest<Audioplayer_1626060172_966a81a8db> {
    public Screen966aTest() {
        super(Audioplayer_1626060172_966a81a8db.class);
    }

    @Test
    public void listPlaysTheTappedTrackAndFollowsTheService() {
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);

        screen.onItemClick(0);
        device.run(500);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek listener updates the current-time label at once, before the device runs;
        // afterwards the position is checked with >= since playback may continue past 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        device.run(300);
        assertTrue(player().getPosition() >= 30000);

        screen.findViewById(R.id.next).performClick();
        device.run(300);
        assertEquals("Track 2", player().getCurrentItem().title);
        // prev from Track 2 returns to Track 1.
        screen.findViewById(R.id.prev).performClick();
        device.run(300);
        assertEquals("Track 1", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play turns the Paused state back to Playing.
        screen.findViewById(R.id.play).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    }

    @Test
    public void repeatAndShuffleAreKeptWhenTheScreenOpensAgain() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        option(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // After reopening, the repeat indicator shows the repeat-one drawable, so the mode set
        // before the teardown was read back.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        screen.onItemClick(0);
        device.run(300);
        // Shuffle is checked through the player only once a track plays.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // the end of the track plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.TRACK_MS + 1000));
        assertEquals("Track 1", player().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = adapter().getItem(5);
        option(R.id.refresh);
        device.run(1500);
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);
        // Reference comparison: refresh must produce a new item, not reuse the old one.
        assertFalse(before == adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTags() {
        choose(4, 6);
        device.run(1500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        closeDialog();

        ShadowMediaMetadataRetriever.addMetadata(TRACK3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(2, 6);
        device.run(1000);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The status line is hidden for a track that is not a stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackTellsTheUser() {
        screen.showDialog(3);
        device.run(300);
        // With no track selected, the dialog request ends in a toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundAsksForBothGrantsAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying write-settings first makes the positive button start the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        // Once write-settings is allowed, the result for request 50 leads to the storage
        // permission request with code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        device.run(1000);
        // The sound is copied into the public notifications directory, named after row 0's uri,
        // recorded as the first media store row, and the default notification URI is expected to
        // end in 1.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), adapter().getItem(0).uri);
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), device.mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());

        choose(4, 3);
        // The live row is refused with a toast.
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the write-settings app op for this app's uid and package to the given mode, e.g.
     * MODE_ERRORED to deny it.
     */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void shareSendsTheListeningText() {
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text is the phrase, the title and the track's address TRACK3.
        assertEquals("Listening to Track 3 " + TRACK3, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadIsPlayedFromTheFileDeletedAndCancelled() {
        List<DataSource> played = played();
        // Before the download row 2 lists groups 11 and 12; afterwards 18 and 19 replace them.
        assertEquals("6 1 2 3 4 11 12 14", groups(2));
        choose(2, 12);
        device.run(1500);
        assertEquals("6 1 2 3 4 14 18 19", groups(2));
        screen.onItemClick(2);
        device.run(300);
        AudioCacheService cache = device.service(AudioCacheService.class);
        // The last played source is the cache file path, so the download is what plays.
        assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK3)), played.get(played.size() - 1));

        choose(2, 19);
        device.run(500);
        // Group 19 removes the download.
        assertFalse(cache.isDownloaded(TRACK3));

        // the live stream's address never ends: its download is still running when the cancel goes to the downloader
        adapter().getItem(3).uri = "http://localhost:8765/stream";
        // Row 3 is used here; with its download running its groups are 6 1 2 3 4 13 14 18, and 13
        // sends the cancel action.
        choose(3, 12);
        assertEquals("6 1 2 3 4 13 14 18", groups(3));
        choose(3, 13);
        assertEquals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", device.lastSentAction());
    }

    @Test
    public void turningTheDeviceKeepsThePlaybackAndTheTrackInfo() {
        screen.onItemClick(0);
        device.run(300);
        choose(3, 6);
        device.run(500);
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playback and the track-info dialog opened on row 3 both survive recreate; screen is
        // fetched again since recreate makes a new activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
