package com.mivorio.dev341420.app412749;

/**
 * When track info arrives, this closes dialog 3, fills the info fields, marks them ready and shows
 * dialog 2.
 */
final class Audioplayer_1626060172_966a81a8db$17 implements TrackInfoCallback {
    final Audioplayer_1626060172_966a81a8db activity;
    final AudioItem item;

    Audioplayer_1626060172_966a81a8db$17(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2) run.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
