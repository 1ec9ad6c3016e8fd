package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626060865_e8b81e76f7$19 implements Runnable {
	final Audioplayer_1626060865_e8b81e76f7 audioActivity;

	Audioplayer_1626060865_e8b81e76f7$19(
			Audioplayer_1626060865_e8b81e76f7 audioActivity) {
		this.audioActivity = audioActivity;
	}

	@Override
	public void run() {
		// DIALOG_GETTING_TRACK_INFO is removed first so the toast is not left behind it.
		audioActivity.removeDialog(Audioplayer_1626060865_e8b81e76f7.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				audioActivity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
