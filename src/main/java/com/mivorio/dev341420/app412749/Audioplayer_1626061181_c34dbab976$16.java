package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061181_c34dbab976$16
	implements MetadataTask.ResultListener
{
	final AudioItem item;
	final Audioplayer_1626061181_c34dbab976 outer;

	Audioplayer_1626061181_c34dbab976$16(Audioplayer_1626061181_c34dbab976 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 keep the url in lastBadUri; other codes are ignored.
		if (code == -3 || code == -1)
			outer.lastBadUri = url;
	}
}
