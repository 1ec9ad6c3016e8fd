package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class ScreenC51cTest {
    private static final String TRACK4 = "http://localhost:8765/track2.wav";
    private Device device;
    private ActivityController<Audioplayer_1626061392_c51c4ea9c0> controller;
    private Audioplayer_1626061392_c51c4ea9c0 screen;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.startStreamHost();
        open();
    }

    @After
    public void tearDown() {
        // the screen's receivers go, so the next test's broadcasts reach only its own screen
        controller.pause().stop().destroy();
        device.stopStreamHost();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audioplayer_1626061392_c51c4ea9c0.class).setup();
        screen = controller.get();
        device.run(2500);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return device.service(AudioService.class);
    }

    /** the groups of the row's context menu, e.g. "6 1 2 3 4 14" */
    private String groups(int position) {
        StringBuilder groups = new StringBuilder();
        for (MenuItem item : menu(position)) {
            groups.append(groups.length() > 0 ? " " : "").append(item.getGroupId());
        }
        return groups.toString();
    }

    private List<MenuItem> menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private void choose(int position, int group) {
        for (MenuItem item : menu(position)) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(position));
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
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
        assertFalse(before == adapter().getItem(5));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetsTags() {
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("Stream is online"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show
        screen.removeDialog(2);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, " Band ");
        choose(0, 6);
        device.run(1000);
        assertEquals("Band", dialogText(R.id.artist_text).getText().toString());
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheScreensOwnMessage() {
        adapter().getItem(1).uri = "missing.wav";
        choose(1, 6);
        device.run(300);
        assertEquals("Track 2", dialogText(R.id.title_text).getText().toString());
        assertEquals("Asset tone", dialogText(R.id.description_text).getText().toString());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsAlarmAsksForStorageAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", -1));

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
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Device.TRACK_MS, 0);
        });
        assertEquals("6 1 2 3 4 11 12 14", groups(3));
        choose(3, 12);
        assertEquals("6 1 2 3 4 13 14 18", groups(3));
        choose(3, 13);
        device.run(1000);
        choose(3, 12);
        device.run(1500);
        assertEquals("6 1 2 3 4 14 18 19", groups(3));
        screen.onItemClick(3);
        device.run(300);
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK4)), played.get(played.size() - 1));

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
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Track 3", dialogText(R.id.title_text).getText().toString());
    }
}
