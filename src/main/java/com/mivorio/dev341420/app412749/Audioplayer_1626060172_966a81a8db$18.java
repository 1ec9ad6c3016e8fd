package com.mivorio.dev341420.app412749;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, genre
 * and comment are empty.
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
        Audioplayer_1626060172_966a81a8db.access$5300(this.this$0);
        // Unlike the callback version, access$5500 runs here before the fields are filled and
        // before trackInfoReady is set.
        Audioplayer_1626060172_966a81a8db.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1626060172_966a81a8db.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
