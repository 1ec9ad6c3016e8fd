/*
 * When track info arrives, closes dialog 3, cancels the pending track-info request, fills the
 * player's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061264_251839acd7$17
    implements TrackInfoCallback
{

    Audioplayer_1626061264_251839acd7$17(Audioplayer_1626061264_251839acd7 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.cancelTrackInfo();
        player.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; the Shoutcast field is cleared in both
        // cases.
        if(trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // Runs only after every field is set, before prepareTrackInfoDialog and showDialog.
        player.formatTrackInfo();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }

    final Audioplayer_1626061264_251839acd7 player;
    final AudioItem item;
}
