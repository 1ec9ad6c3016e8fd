package com.mivorio.dev341420.app412749;

final class Audioplayer_1626060865_e8b81e76f7$17 implements TrackInfoCallback {
	final Audioplayer_1626060865_e8b81e76f7 audioActivity;
	final AudioItem item;

	Audioplayer_1626060865_e8b81e76f7$17(
			Audioplayer_1626060865_e8b81e76f7 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		// DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown with the new
		// fields.
		audioActivity.removeDialog(Audioplayer_1626060865_e8b81e76f7.DIALOG_GETTING_TRACK_INFO);
		audioActivity.cancelTrackInfo();
		audioActivity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked, so values from an earlier track
		// never show.
		if (ti != null) {
			audioActivity.trackInfoArtist = ti.artist;
			audioActivity.trackInfoAlbum = ti.album;
			audioActivity.trackInfoYear = ti.year;
		} else {
			// no track info available
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		audioActivity.formatTrackInfo();
		audioActivity.showingTrackInfo = true;
		// Prepared after all fields are set and formatted, just before the dialog is shown.
		audioActivity.prepareTrackInfoDialog();
		audioActivity.showDialog(Audioplayer_1626060865_e8b81e76f7.DIALOG_TRACK_INFO);
	}
	
}
