package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenF8c7Test {
    private Device device;
    private ActivityController<Audioplayer_1626061504_f8c7e91069> controller;
    private Audioplayer_1626061504_f8c7e91069 screen;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.startStreamHost();
        controller = Robolectric.buildActivity(Audioplayer_1626061504_f8c7e91069.class).setup();
        screen = controller.get();
        device.run(2500);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        device.stopStreamHost();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private void choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void ownPlaylistPlaysSharesAndShowsTheStreamStatus() {
        // expanded from its own arrays and saved under its own file name
        assertEquals(7, adapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audioplayer_1626061504_f8c7e91069_playlist.json").exists());

        screen.onItemClick(2);
        device.run(500);
        AudioService player = device.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Track 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        choose(3, 4);
        assertEquals("Listening to Track 4 http://localhost:8765/track2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // $16: the live stream's status goes into infoComment
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void anAssetsYearIsShownAsInfoGenreAndKeptWhenTheDeviceTurns() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, " 1999 ");
        choose(0, 6);
        device.run(1000);
        assertEquals("1999", dialogText(R.id.year_text));

        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("1999", dialogText(R.id.year_text));
    }
}
