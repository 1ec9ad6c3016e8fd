package com.mivorio.dev341420.app412749;

/**
 * When track info arrives, this closes dialog 3, fills the info fields, marks them ready and shows
 * dialog 2.
 */
final class Audioplayer_1626060172_966a81a8db$17 implements InfoCallback {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1626060172_966a81a8db$17(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev341420.app412749.InfoCallback
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1626060172_966a81a8db.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null info leaves artist, album and genre empty rather than null.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1626060172_966a81a8db.access$5100(this.this$0);
        // trackInfoReady is set before access$5500 and showDialog(2) run.
        this.this$0.trackInfoReady = true;
        Audioplayer_1626060172_966a81a8db.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
