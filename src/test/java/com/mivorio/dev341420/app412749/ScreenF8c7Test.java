/*
 * Checks a fourth player screen in two tests. The first checks that its playlist is expanded and
 * stored as its own JSON file, and that a row plays, shares and reports the stream status. The
 * second checks that an asset's year tag is shown trimmed and is kept after rotation.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class ScreenF8c7Test extends ScreenTest<Audioplayer_1626061504_f8c7e91069> {
    public ScreenF8c7Test() {
        super(Audioplayer_1626061504_f8c7e91069.class);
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
        // Tapping the row at index 2 starts the service and puts that row's title into the player
        // bar.
        assertEquals("Track 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        choose(3, 4);
        // Row 3 is a web track, so the share text ends with its address.
        assertEquals("Listening to Track 4 http://localhost:8765/track2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // $16: the live stream's status goes into infoShoutcast
        choose(4, 6);
        device.run(1500);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void anAssetsYearIsShownAsInfoYearAndKeptWhenTheDeviceTurns() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The descriptor transform maps any opened asset to the source named asset, so the padded
        // year registered for it must appear trimmed in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, " 1999 ");
        choose(0, 6);
        device.run(1000);
        assertEquals("1999", dialogText(R.id.year_text));

        // The recreated screen rebuilds the dialog, which must keep the year without a new lookup
        // being started by the test.
        controller.recreate();
        screen = controller.get();
        device.run(500);
        assertEquals("1999", dialogText(R.id.year_text));
    }
}
