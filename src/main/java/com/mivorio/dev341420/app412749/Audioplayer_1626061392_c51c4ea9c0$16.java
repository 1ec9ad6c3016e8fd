/*
 * Receives the result of a metadata lookup for one AudioItem. Stream info is passed to the
 * player's track-info display, and for the two listed error codes the failing url is stored in
 * lastBadUrl.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061392_c51c4ea9c0$16 implements MetadataTask.ResultListener {
	final Audioplayer_1626061392_c51c4ea9c0 audioplayer;
	final AudioItem item;

	Audioplayer_1626061392_c51c4ea9c0$16(Audioplayer_1626061392_c51c4ea9c0 audioplayer,
					AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audioplayer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errCode) {
		// Only error codes -3 and -1 keep the url. All other errors are ignored.
		if (errCode == -3
						|| errCode == -1) {
			audioplayer.lastBadUrl = url;
		}
	}
}
