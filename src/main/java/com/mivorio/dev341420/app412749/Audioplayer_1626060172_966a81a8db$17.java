package com.mivorio.dev341420.app412749;

/**
 * When track info arrives, this closes the getting-track-info dialog, fills the info fields, marks
 * them ready and shows the track-info dialog.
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
        this.activity.removeDialog(Audioplayer_1626060172_966a81a8db.DIALOG_GETTING_TRACK_INFO);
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
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog run.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audioplayer_1626060172_966a81a8db.DIALOG_TRACK_INFO);
    }
}
