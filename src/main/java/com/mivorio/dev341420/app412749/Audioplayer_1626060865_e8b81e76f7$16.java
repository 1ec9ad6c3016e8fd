/*
 * Receives metadata lookup results for one audio item on behalf of the activity: error codes -3
 * and -1 store the failing URL in lastInfoUrl, and Shoutcast info is passed to showTrackInfo with
 * the item.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626060865_e8b81e76f7$16 implements MetadataTask.ResultListener {
	final Audioplayer_1626060865_e8b81e76f7 audioActivity;
	final AudioItem item;

	Audioplayer_1626060865_e8b81e76f7$16(
			Audioplayer_1626060865_e8b81e76f7 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}

	@Override
	public void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. All other values are ignored.
		if (code == -3 || code == -1) {
			audioActivity.lastInfoUrl = url;
		}
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo sc) {
		audioActivity.showTrackInfo(item, sc);
	}
	
}
