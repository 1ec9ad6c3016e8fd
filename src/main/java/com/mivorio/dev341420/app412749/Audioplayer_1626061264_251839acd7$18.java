/*
 * Shows dialog 2 using only the item's title and description after closing dialog 3 and cancelling
 * the pending request. Artist, album, year and Shoutcast are blanked, and prepareTrackInfoDialog
 * runs before the fields are filled.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061264_251839acd7$18
    implements Runnable
{

    Audioplayer_1626061264_251839acd7$18(Audioplayer_1626061264_251839acd7 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.cancelTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.formatTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audioplayer_1626061264_251839acd7 player;
    final AudioItem item;
}
