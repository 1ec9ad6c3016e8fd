/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626061392_c51c4ea9c0$19 implements Runnable {
	final Audioplayer_1626061392_c51c4ea9c0 audioplayer;

	Audioplayer_1626061392_c51c4ea9c0$19(Audioplayer_1626061392_c51c4ea9c0 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1626061392_c51c4ea9c0.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
