package com.mivorio.dev341420.app412749;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year
 * and Shoutcast text are empty.
 */
final class Audioplayer_1626060172_966a81a8db$18 implements Runnable {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1626060172_966a81a8db$18(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfo();
        // Unlike the callback version, prepareTrackInfoDialog runs here before the fields are filled and
        // before showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.formatTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
