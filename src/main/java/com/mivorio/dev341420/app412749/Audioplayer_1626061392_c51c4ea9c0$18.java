/*
 * Shows the track-info dialog using only the AudioItem, with artist, album, year and stream fields
 * blank. Unlike the TrackInfo callback, it calls prepareTrackInfoDialog before the fields are
 * filled and formatted.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061392_c51c4ea9c0$18 implements Runnable {
	final Audioplayer_1626061392_c51c4ea9c0 audioplayer;
	final AudioItem item;

	Audioplayer_1626061392_c51c4ea9c0$18(Audioplayer_1626061392_c51c4ea9c0 audioplayer,
					AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1626061392_c51c4ea9c0.DIALOG_GETTING_TRACK_INFO);
		audioplayer.cancelTrackInfo();
		audioplayer.prepareTrackInfoDialog();
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackYear = "";
		audioplayer.trackShoutcast = "";
		audioplayer.trackDescription = item.description;
		audioplayer.formatTrackInfo();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1626061392_c51c4ea9c0.DIALOG_TRACK_INFO);
	}
}
