package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061099_5aa6bd0c65$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1626061099_5aa6bd0c65 val$this$0;

    Audioplayer_1626061099_5aa6bd0c65$17(Audioplayer_1626061099_5aa6bd0c65 this$0, AudioItem audioItem) {
        this.val$this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.val$this$0.removeDialog(3);
        this.val$this$0.cancelTrackInfo();
        this.val$this$0.trackInfoTitle = this.val$item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            this.val$this$0.trackInfoArtist = info.artist;
            this.val$this$0.trackInfoAlbum = info.album;
            this.val$this$0.trackInfoYear = info.year;
        } else {
            this.val$this$0.trackInfoArtist = "";
            this.val$this$0.trackInfoAlbum = "";
            this.val$this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared. The description comes from the item, not the
        // fetched info.
        this.val$this$0.trackInfoShoutcast = "";
        this.val$this$0.trackInfoDescription = this.val$item.description;
        this.val$this$0.formatTrackInfo();
        // showingTrackInfo is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
        this.val$this$0.showingTrackInfo = true;
        this.val$this$0.prepareTrackInfoDialog();
        this.val$this$0.showDialog(2);
    }
}
