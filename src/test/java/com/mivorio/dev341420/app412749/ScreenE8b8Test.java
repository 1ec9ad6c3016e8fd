/*
 * Tests a third player screen, reading the playback service straight from the device instead of
 * through player(). It checks playback, refresh, sharing and downloads. It also checks that
 * shuffle and repeat, set through the shuffle indicator and the repeat menu item, come back as
 * checked menu items after reopening. Track info must survive rotation, and this screen requests
 * storage with code 2 for the notification sound. Its menu for a running live-stream download
 * differs from the other screens, also listing groups 16 and 17.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class ScreenE8b8Test extends ScreenTest<Audioplayer_1626060865_e8b81e76f7> {
    /**
     * The Robolectric application, used to grant permissions and to read the queue of started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreenE8b8Test() {
        super(Audioplayer_1626060865_e8b81e76f7.class);
    }

    @Test
    public void listPlaysTheTappedTrackAndFollowsTheService() {
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);

        screen.onItemClick(0);
        device.run(500);
        AudioService service = device.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The elapsed text changes as soon as the user-driven progress is reported, and the
        // service position reaches 30000 ms within 300 ms of device time.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        device.run(300);
        assertTrue(service.getPosition() >= 30000);

        screen.findViewById(R.id.next).performClick();
        device.run(500);
        assertEquals("Track 2", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        // Shuffle is turned on by the indicator and repeat by the menu item, and the service
        // already reports ALL_TRACKS before the screen closes.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());

        controller.pause().stop().destroy();
        open();
        // A menu is built and prepared by hand so the checked states the screen restores can be
        // read without an action bar.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Playing the last row on the reopened screen hands both saved modes to the service.
        screen.onItemClick(6);
        device.run(300);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem before = adapter().getItem(5);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        device.run(1500);
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);
        // The count stays at 7 and index 5 holds a new object with the same title, so refresh
        // rebuilt the list.
        assertNotSame(before, adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsTagsAndTheStreamStatusAndSurvivesTurning() {
        // Metadata for a web track is keyed by its address string, so no descriptor transform is
        // needed here.
        ShadowMediaMetadataRetriever.addMetadata(TRACK3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(2, 6);
        device.run(1000);
        assertEquals("Band", dialogText(R.id.artist_text));
        // The recreated screen rebuilds the dialog, and it must still show the artist found before
        // and the row's title.
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Track 3", dialogText(R.id.title_text));

        // Robolectric prepares a managed dialog only when it creates it: the turn above made a new one
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void setAsSoundAsksForStorageAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 on row 0 asks for storage with request code 2. Once permission is granted, the
        // first started service must be SetRingtoneService with the notification type, because the
        // queue is read directly here, not searched.
        choose(0, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", -1));

        // Group 3 on the live-stream row is refused with the alarm-sound toast.
        choose(4, 3);
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningTextWithARemoteAddress() {
        choose(2, 4);
        assertEquals("Listening to Track 3 " + TRACK3, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadIsPlayedFromTheFileDeletedAndCancelled() {
        assertEquals("6 1 2 3 4 11 12 14", groups(2));
        choose(2, 12);
        device.run(1500);
        assertEquals("6 1 2 3 4 14 18 19", groups(2));
        // The downloaded row plays from the local copy: the service is playing yet does not report
        // streaming.
        screen.onItemClick(2);
        device.run(500);
        AudioService service = device.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertFalse(service.isStreaming());

        choose(2, 19);
        device.run(1000);
        assertFalse(device.service(AudioCacheService.class).isDownloaded(TRACK3));
        // the live stream's address never ends: its download is still running when the cancel goes to the downloader
        adapter().getItem(2).uri = "http://localhost:8765/stream";
        choose(2, 12);
        // Row 2 is reused after its copy was deleted, and while this download runs its menu lists
        // 13, 16 and 17.
        assertEquals("6 1 2 3 4 13 16 17 18", groups(2));
        choose(2, 13);
        assertEquals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", device.lastSentAction());
    }
}
