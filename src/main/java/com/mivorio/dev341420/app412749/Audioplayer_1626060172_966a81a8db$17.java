package com.mivorio.dev341420.app412749;

/**
 * When track info arrives, this closes dialog 3, fills the info fields, marks them ready and shows
 * dialog 2.
 */
final class Audioplayer_1626060172_966a81a8db$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1626060172_966a81a8db$17(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev341420.app412749.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info leaves artist, album and year empty rather than null.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.formatTrackInfo();
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
