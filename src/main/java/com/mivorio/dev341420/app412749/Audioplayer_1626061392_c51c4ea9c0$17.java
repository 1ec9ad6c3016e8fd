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
		// Dismisses dialog 3 and stops the lookup before filling the fields and showing dialog 2.
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfo();
		audioplayer.trackInfoTitle = item.title;
		if (track != null) {
			audioplayer.trackInfoArtist = track.artist;
			audioplayer.trackInfoAlbum = track.album;
			audioplayer.trackInfoYear = track.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.formatTrackInfo();
		audioplayer.showingTrackInfo = true;
		audioplayer.resetHideTrackInfoTimer();
		audioplayer.showDialog(2);
	}
}
