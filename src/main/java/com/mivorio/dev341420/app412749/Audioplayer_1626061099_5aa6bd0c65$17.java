/*
 * When a track-info lookup finishes, this closes dialog 3, copies the result and the captured
 * item's title and description into the activity's track-info fields, formats them and shows
 * dialog 2.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061099_5aa6bd0c65$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1626061099_5aa6bd0c65 activity;

    Audioplayer_1626061099_5aa6bd0c65$17(Audioplayer_1626061099_5aa6bd0c65 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the pending lookup is cancelled before any field is written.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The station field is always cleared on this path, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        // showingTrackInfo is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
