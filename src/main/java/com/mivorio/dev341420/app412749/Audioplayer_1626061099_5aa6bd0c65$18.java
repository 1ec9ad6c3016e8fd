/*
 * Shows info dialog 2 for the captured item using only its title and description, with every other
 * info field blank. It first removes dialog 3 and cancels any pending lookup.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061099_5aa6bd0c65$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1626061099_5aa6bd0c65 activity;

    Audioplayer_1626061099_5aa6bd0c65$18(Audioplayer_1626061099_5aa6bd0c65 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Unlike $17, prepareTrackInfoDialog runs here before the fields are filled and before
        // showingTrackInfo is set.
        this.activity.cancelTrackInfo();
        this.activity.prepareTrackInfoDialog();
        // Artist, album, year and station are blanked, so nothing from an earlier lookup stays in
        // the dialog.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
