/*
 * Drives one player screen through Robolectric with the ScreenTest helpers. Each test lets the
 * device run for fixed spans so the playback service, downloads and track-info lookups can finish,
 * then checks views, service state, dialogs, toasts and started intents. The first test runs
 * playback, rotation, saved modes and refresh as one sequence, so each step depends on the state
 * the step before left behind. Context-menu actions are picked by group id through choose, and the
 * groups asserted for a row show which actions the screen offers in each download state.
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
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

public class ScreenC34dTest extends ScreenTest<Audioplayer_1626061181_c34dbab976> {
    public ScreenC34dTest() {
        super(Audioplayer_1626061181_c34dbab976.class);
    }

    @Test
    public void playsItsOwnPlaylistKeepsTheModesAndRefreshes() {
        // its manager expanded the feed and saved the list under the screen's own name
        assertEquals(7, adapter().getItemCount());
        // Seven rows come out of the expansion, and the row at index 5 must be the first episode.
        assertEquals("Episode 1", adapter().getItem(5).title);
        assertTrue(screen.getFileStreamPath("Audioplayer_1626061181_c34dbab976_playlist.json").exists());

        screen.onItemClick(0);
        device.run(500);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven move to 30000 ms must read 0:30 at once, before the device runs, and must
        // reach the service within the next 200 ms of device time.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        device.run(200);
        assertTrue(player().getPosition() >= 30000);
        screen.findViewById(R.id.next).performClick();
        device.run(300);
        assertEquals("Track 2", text(R.id.track_title));

        // Recreating the activity acts like a rotation, and the new screen must pick the current
        // track back up, so the title stays Track 2.
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("Track 2", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        device.run(300);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // One tap on the repeat indicator and the shuffle option are set before the screen is
        // destroyed. The reopened screen must show the repeat-one icon and hand both modes to the
        // service when a row is played.
        screen.findViewById(R.id.indicator_repeat).performClick();
        option(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.onItemClick(0);
        device.run(300);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        AudioItem before = adapter().getItem(5);
        option(R.id.refresh);
        device.run(1500);
        assertEquals("Episode 1", adapter().getItem(5).title);
        // Reference inequality proves the refresh rebuilt the row objects instead of keeping the
        // old list, while the equal title shows the same feed was expanded again.
        assertFalse(before == adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsStatusTagsAndItsOwnFallbacks() throws IOException {
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        closeDialog();

        // Every descriptor-backed source is mapped to the data source named asset, so the artist
        // tag registered for it applies to whichever asset the screen opens. The padded value
        // checks that the dialog trims it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, " Band ");
        choose(0, 6);
        device.run(1000);
        assertEquals("Band", dialogText(R.id.artist_text));
        closeDialog();

        // an asset that cannot be opened: title and description only
        adapter().getItem(1).uri = "missing.wav";
        choose(1, 6);
        device.run(300);
        assertEquals("Asset tone", dialogText(R.id.description_text));
        closeDialog();

        // a host without a status page is remembered, and the dialog still opens
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.start();
        String stream = "http://127.0.0.1:" + none.getAddress().getPort() + "/stream";
        adapter().getItem(4).uri = stream;
        choose(4, 6);
        device.run(1500);
        none.stop(0);
        // The failing address is kept in lastBadUri, and the dialog still shows the row's title.
        assertEquals(stream, screen.lastBadUri);
        assertEquals("Live", dialogText(R.id.title_text));

        // Asking for dialog 3 directly is answered with a toast, not with track details.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsASoundRefusesTheStreamAndShares() {
        // the write-settings step of the sibling screens' tests is passed here
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 on an asset first asks for storage with request code 3. Feeding back a granted
        // result then starts SetRingtoneService with the alarm type.
        choose(0, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = startedService(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 4 is the live stream, so group 1 is refused with a toast and no service is started.
        choose(4, 1);
        assertEquals("A live stream cannot be used as ringtone", ShadowToast.getTextOfLatestToast());

        choose(2, 4);
        assertEquals("Listening to Track 3 " + TRACK3, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadIsPlayedFromTheFileDeletedAndCancelled() {
        // The recorder is installed before anything plays, so its last element is the source used
        // when the downloaded row is played.
        List<DataSource> played = played();
        assertEquals("6 1 2 3 4 11 12 14", groups(2));
        // Group 12 starts the download, and after 1500 ms the row's menu has switched to the
        // downloaded set. Playing the row must then use the cached file's path, not the web
        // address.
        choose(2, 12);
        device.run(1500);
        assertEquals("6 1 2 3 4 14 18 19", groups(2));
        screen.onItemClick(2);
        device.run(300);
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK3)), played.get(played.size() - 1));
        // Group 19 deletes the downloaded copy, after which the cache no longer reports TRACK3.
        choose(2, 19);
        device.run(500);
        assertFalse(cache.isDownloaded(TRACK3));

        // the live stream's address never ends: its download is still running when the cancel goes to the downloader
        adapter().getItem(3).uri = "http://localhost:8765/stream";
        choose(3, 12);
        assertEquals("6 1 2 3 4 13 14 18", groups(3));
        choose(3, 13);
        // While that download runs, the row offers group 13, and choosing it sends the
        // downloader's cancel action.
        assertEquals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", device.lastSentAction());
    }
}
