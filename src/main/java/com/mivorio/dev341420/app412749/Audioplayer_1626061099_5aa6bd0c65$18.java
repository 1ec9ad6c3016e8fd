package com.mivorio.dev341420.app412749;

/**
 * Shows the item's own title and description with every fetched field blank.
 */
final class Audioplayer_1626061099_5aa6bd0c65$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1626061099_5aa6bd0c65 val$this$0;

    Audioplayer_1626061099_5aa6bd0c65$18(Audioplayer_1626061099_5aa6bd0c65 this$0, AudioItem audioItem) {
        this.val$this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.val$this$0.removeDialog(3);
        // Unlike $17, prepareTrackInfoDialog runs here before the fields are filled and before
        // showingTrackInfo is set.
        this.val$this$0.cancelTrackInfo();
        this.val$this$0.prepareTrackInfoDialog();
        this.val$this$0.trackInfoTitle = this.val$item.title;
        this.val$this$0.trackInfoArtist = "";
        this.val$this$0.trackInfoAlbum = "";
        this.val$this$0.trackInfoYear = "";
        this.val$this$0.trackInfoShoutcast = "";
        this.val$this$0.trackInfoDescription = this.val$item.description;
        this.val$this$0.formatTrackInfo();
        this.val$this$0.showingTrackInfo = true;
        this.val$this$0.showDialog(2);
    }
}
