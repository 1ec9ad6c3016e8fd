/*
 * Handles track info for one item: it removes the waiting dialog and cancels the lookup, then
 * fills the owner's info fields from the item and the result, formats them and shows the track
 * info dialog.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061504_f8c7e91069$17 implements TrackInfoCallback {
  final Audioplayer_1626061504_f8c7e91069 owner;
  final AudioItem item;
  Audioplayer_1626061504_f8c7e91069$17(final Audioplayer_1626061504_f8c7e91069 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(Audioplayer_1626061504_f8c7e91069.DIALOG_GETTING_TRACK_INFO);
    owner.cancelTrackInfo();
    owner.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if( trackInfo != null ) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    // The Shoutcast line is always cleared here because this path only fills in file metadata.
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.formatTrackInfo();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(Audioplayer_1626061504_f8c7e91069.DIALOG_TRACK_INFO);
  }
}
