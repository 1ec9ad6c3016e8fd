package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061181_c34dbab976$17
	implements TrackInfoCallback
{

	final AudioItem item;
	final Audioplayer_1626061181_c34dbab976 outer;

	Audioplayer_1626061181_c34dbab976$17(Audioplayer_1626061181_c34dbab976 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
		outer.removeDialog(3);
		outer.cancelTrackInfo();
		outer.trackInfoTitle = item.title;
		// When no info arrives, artist, album and year become empty strings rather than keeping
		// old values.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
