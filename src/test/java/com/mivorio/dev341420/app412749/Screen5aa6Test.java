/*
 * Drives the Audioplayer_1626061099_5aa6bd0c65 screen, whose list is a RecyclerView: row binds a
 * row's view, click presses a control and runs the device, and menu builds a row's own context
 * menu to report its group ids and select one. Assertions read the player, views, dialogs, toasts
 * and started intents after device.run, and the after hook resets DataSource so a transform set by
 * one test does not reach the next.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class Screen5aa6Test extends ScreenTest<Audioplayer_1626061099_5aa6bd0c65> {
    public Screen5aa6Test() {
        super(Audioplayer_1626061099_5aa6bd0c65.class, 3000);
    }

    @After
    public void forgetSources() {
        DataSource.reset();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling the main looper for 100 ms lets the RecyclerView lay the row out;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.run(500);
    }

    /** the row's context-menu groups; chooses the entry of group choose, if not -1 */
    private String menu(int position, int choose) {
        // The row fills the menu itself through createContextMenu, so the groups come from the
        // screen's own menu code.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            groups += " " + menu.getItem(i).getGroupId();
            // Every entry whose group matches is sent to onContextItemSelected; no listed group is
            // -1, so menu(p, -1) only reports the groups.
            if (menu.getItem(i).getGroupId() == choose) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Ids are joined with single spaces, e.g. 6 1 2 3 4 11 12 14.
        return groups.trim();
    }

    @Test
    public void listShowsThePlaylistAndTheControlsFollowThePlayer() {
        assertEquals(7, adapter().getItemCount());
        assertEquals("Episode 1", adapter().getItem(5).title);
        row(0).performClick();
        device.run(1500);
        assertTrue(player().isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek listener directly as a user change to 30000 ms while paused; the position
        // and the 0:30 label must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run(200);
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        device.run(1000);
        // Next moves the playlist index from 0 to 1, and prev brings it back.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenIsOpenedAgain() {
        // Shuffle is turned on through the options menu and repeat through the indicator; both
        // must survive destroying the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        controller.pause().stop().destroy();
        device.run(500);

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The shuffle indicator toggles the restored SHUFFLE back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioItem episode = adapter().getItem(5);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        device.run(2000);
        assertEquals(7, adapter().getItemCount());
        // A new item object with the same title shows the feed entry was expanded again.
        assertNotSame(episode, adapter().getItem(5));
        assertEquals("Episode 1", adapter().getItem(5).title);
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() {
        menu(4, 6);
        device.run(1500);
        // The title field holds the track title, a blank line and a second text; the status line
        // starts with the screen's online message.
        assertEquals("Live\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoWithoutATrackShowsTheScreensMessage() {
        // With no track selected, asking for the track-info dialog shows a toast instead.
        screen.showDialog(3);
        device.run(500);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundAsksForPermissionsAndRefusesALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(0, 2);
        // Choosing group 2 asks for the storage permission with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The result passes an empty permission list and 0, PackageManager.PERMISSION_GRANTED; the
        // started SetRingtoneService then carries type 2, RingtoneManager.TYPE_NOTIFICATION.
        screen.onRequestPermissionsResult(2, new String[0], new int[] {0});
        Intent intent = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(2, intent.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", 0));

        menu(4, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        menu(2, 4);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The share text adds the row's address after the title.
        assertEquals("Listening to Track 3 http://localhost:8765/track1.wav", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileUntilDeleted() {
        // menu returns the groups listed before its selection, so this is the row before the
        // download.
        assertEquals("6 1 2 3 4 11 12 14", menu(2, 12));
        device.run(2000);
        // Once downloaded, groups 11 and 12 give way to 18 and 19.
        assertEquals("6 1 2 3 4 14 18 19", menu(2, -1));

        row(2).performClick();
        device.run(1500);
        assertTrue(player().isPlaying());
        // Playing but not streaming shows the downloaded file is the source.
        assertFalse(player().isStreaming());
        menu(2, 19);
        device.run(1000);
        // After deletion the download groups 11 and 12 return, and 16 and 17 are listed as well.
        assertEquals("6 1 2 3 4 11 12 16 17 18", menu(2, -1));

        // the live stream's address never ends: its download is still running when the cancel goes to the downloader
        adapter().getItem(2).uri = "http://localhost:8765/stream";
        menu(2, 12);
        // During the running download group 13 appears, and selecting it sends the downloader's
        // cancel action.
        assertEquals("6 1 2 3 4 13 16 17 18", menu(2, 13));
        assertEquals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", device.lastSentAction());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTurningTheDeviceKeepsTheState() {
        // every asset's descriptor reads as one source, which has an artist tag
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        row(1).performClick();
        device.run(1500);
        menu(1, 6);
        device.run(1000);
        // The artist comes from the one shared asset source, read for row 1.
        assertEquals("Artist", dialogText(R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        device.run(1000);
        assertEquals("Track 2", text(R.id.track_title));
        // After the turn the dialog is still up with the same title and artist.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));

        // turned while the tags are still read: Android restores the progress dialog at once, while the
        // expandable playlist is still loading (Robolectric restores no managed dialog, so the test shows it)
        closeDialog();
        menu(1, 6);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        device.run(1000);
        assertEquals("Artist", dialogText(R.id.artist_text));
    }
}
