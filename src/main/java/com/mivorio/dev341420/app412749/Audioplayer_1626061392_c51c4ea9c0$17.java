/*
 * Fills the player's track fields from a TrackInfo result and opens the track-info dialog. It
 * first removes the progress dialog and cancels the pending lookup. A null result blanks artist,
 * album and year, while title and description always come from the AudioItem. formatTrackInfo runs
 * only after every field is set.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061392_c51c4ea9c0$17 implements TrackInfoCallback {
	final Audioplayer_1626061392_c51c4ea9c0 audioplayer;
	final AudioItem item;

	Audioplayer_1626061392_c51c4ea9c0$17(Audioplayer_1626061392_c51c4ea9c0 audioplayer,
					AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		audioplayer.removeDialog(Audioplayer_1626061392_c51c4ea9c0.DIALOG_GETTING_TRACK_INFO);
		audioplayer.cancelTrackInfo();
		audioplayer.trackTitle = item.title;
		if (track != null) {
			audioplayer.trackArtist = track.artist;
			audioplayer.trackAlbum = track.album;
			audioplayer.trackYear = track.year;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackYear = "";
		}
		audioplayer.trackShoutcast = "";
		audioplayer.trackDescription = item.description;
		audioplayer.formatTrackInfo();
		audioplayer.showingTrackInfo = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(Audioplayer_1626061392_c51c4ea9c0.DIALOG_TRACK_INFO);
	}
}
