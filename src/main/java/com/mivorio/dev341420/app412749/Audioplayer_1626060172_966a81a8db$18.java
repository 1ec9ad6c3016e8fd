package com.mivorio.dev341420.app412749;

/**
 * Fallback that shows the track-info dialog with only the item's title and description. Artist,
 * album, year and Shoutcast text are empty.
 */
final class Audioplayer_1626060172_966a81a8db$18 implements Runnable {
    final Audioplayer_1626060172_966a81a8db activity;
    final AudioItem item;

    Audioplayer_1626060172_966a81a8db$18(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1626060172_966a81a8db.DIALOG_GETTING_TRACK_INFO);
        this.activity.cancelTrackInfo();
        // Unlike the callback version, prepareTrackInfoDialog runs here before the fields are filled and
        // before showingTrackInfo is set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1626060172_966a81a8db.DIALOG_TRACK_INFO);
    }
}
