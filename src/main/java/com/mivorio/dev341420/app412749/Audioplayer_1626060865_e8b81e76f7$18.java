package com.mivorio.dev341420.app412749;

final class Audioplayer_1626060865_e8b81e76f7$18 implements Runnable {
	final Audioplayer_1626060865_e8b81e76f7 audioActivity;
	final AudioItem item;

	Audioplayer_1626060865_e8b81e76f7$18(
			Audioplayer_1626060865_e8b81e76f7 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}

	@Override
	public void run() {
		// Shows DIALOG_TRACK_INFO with only the item's own title and description. Every other field
		// is blanked.
		audioActivity.removeDialog(Audioplayer_1626060865_e8b81e76f7.DIALOG_GETTING_TRACK_INFO);
		audioActivity.cancelTrackInfo();
		// Here the dialog is prepared before the fields are filled, then formatted.
		audioActivity.prepareTrackInfoDialog();
		audioActivity.trackInfoTitle = item.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		audioActivity.formatTrackInfo();
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(Audioplayer_1626060865_e8b81e76f7.DIALOG_TRACK_INFO);
	}
	
}
