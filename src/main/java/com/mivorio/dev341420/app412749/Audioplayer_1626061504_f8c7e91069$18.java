/*
 * Opens the track info dialog for one item when no metadata is available, using only the item's
 * title and description and leaving the other info fields empty.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061504_f8c7e91069$18 implements Runnable {
  final Audioplayer_1626061504_f8c7e91069 owner;
  final AudioItem item;
  Audioplayer_1626061504_f8c7e91069$18(final Audioplayer_1626061504_f8c7e91069 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audioplayer_1626061504_f8c7e91069.DIALOG_GETTING_TRACK_INFO);
    owner.cancelTrackInfo();
    // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are filled in.
    owner.prepareTrackInfoDialog();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.formatTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(Audioplayer_1626061504_f8c7e91069.DIALOG_TRACK_INFO);
  }
}
