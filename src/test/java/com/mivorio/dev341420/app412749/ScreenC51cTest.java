/*
 * Exercises another player screen with the same helpers, split into independent tests that each
 * start from a freshly opened screen. The tests cover playback and seeking, modes kept across
 * reopening, refresh, track info with and without readable tags, sound setting, sharing, the
 * download cycle and rotation. This screen's web track sits at index 3 with the address TRACK4, so
 * the share and download steps use that row.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class ScreenC51cTest extends ScreenTest<Audioplayer_1626061392_c51c4ea9c0> {
    /**
     * Address of the row at index 3, expected in the share text and used as the cache key after
     * its download.
     */
    private static final String TRACK4 = "http://localhost:8765/track2.wav";

    public ScreenC51cTest() {
        super(Audioplayer_1626061392_c51c4ea9c0.class);
    }

    @Test
    public void listPlaysTheTappedAssetAndFollowsTheService() {
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 2", adapter().getItem(6).title);

        screen.onItemClick(0);
        device.run(500);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek is reported as user-driven. After 200 ms of device time, the service position
        // has reached 30000 ms and the elapsed text reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        device.run(200);
        assertTrue(player().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        device.run(300);
        assertEquals("Track 2", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        // A single repeat tap plus the shuffle option must survive destroying and reopening the
        // screen. The service reports ONE_TRACK and SHUFFLE once a row is played on the new
        // screen.
        screen.findViewById(R.id.indicator_repeat).performClick();
        option(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        screen.onItemClick(0);
        device.run(300);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = adapter().getItem(5);
        option(R.id.refresh);
        device.run(1500);
        assertEquals("Episode 1", adapter().getItem(5).title);
        // A new object at index 5 with the same title shows the playlist was expanded again, not
        // reused.
        assertFalse(before == adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetsTags() {
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        closeDialog();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, " Band ");
        choose(0, 6);
        device.run(1000);
        assertEquals("Band", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheScreensOwnMessage() {
        // An asset name that cannot be opened leaves no tags to read, so the dialog falls back to
        // the row's title and description.
        adapter().getItem(1).uri = "missing.wav";
        choose(1, 6);
        device.run(300);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Asset tone", dialogText(R.id.description_text));

        // Asking for dialog 3 directly yields only the screen's toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsAlarmAsksForStorageAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 on row 1 requests storage with code 3. Feeding back a granted result starts
        // SetRingtoneService with the alarm type, which is found by draining the started-service
        // queue.
        choose(1, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = startedService(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 4 is the live stream, so group 2 is refused with the notification-sound toast.
        choose(4, 2);
        assertEquals("A live stream cannot be used as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareNamesAWebTrackWithItsAddress() {
        choose(3, 4);
        assertEquals("Listening to Track 4 " + TRACK4, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCanBeCancelledDeletedAndIsPlayedFromTheFile() {
        List<DataSource> played = played();
        assertEquals("6 1 2 3 4 11 12 14", groups(3));
        // The download is started and then cancelled without running the device in between, so the
        // cancel reaches it while group 13 is still offered. A second start after 1000 ms then
        // runs to completion, which shows a cancel does not block a later download.
        choose(3, 12);
        assertEquals("6 1 2 3 4 13 14 18", groups(3));
        choose(3, 13);
        device.run(1000);
        choose(3, 12);
        device.run(1500);
        assertEquals("6 1 2 3 4 14 18 19", groups(3));
        // Playing the downloaded row must use the cached file, so the last source handed to
        // MediaPlayer equals the cache path for TRACK4.
        screen.onItemClick(3);
        device.run(300);
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK4)), played.get(played.size() - 1));

        // Group 19 deletes the copy, and the cache then no longer reports TRACK4 as downloaded.
        choose(3, 19);
        device.run(500);
        assertFalse(cache.isDownloaded(TRACK4));
    }

    @Test
    public void turningTheDeviceKeepsThePlaybackAndTheTrackInfo() {
        screen.onItemClick(0);
        device.run(300);
        choose(2, 6);
        device.run(500);
        // After recreation, playback keeps going and the pause button is shown. The track-info
        // dialog opened for row 2 is rebuilt and still shows Track 3.
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Track 3", dialogText(R.id.title_text));
    }
}
