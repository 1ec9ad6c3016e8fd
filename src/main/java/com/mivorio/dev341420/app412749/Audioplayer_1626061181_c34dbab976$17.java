/*
 * Callback for a track-info lookup on one AudioItem. It fills the outer player's track-info fields
 * from the result, or blanks artist, album and year when the result is null, then formats them and
 * shows the track-info dialog.
 */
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
		// The getting-track-info dialog is removed before the fields are rebuilt and the track-info
		// dialog is shown.
		outer.removeDialog(Audioplayer_1626061181_c34dbab976.DIALOG_GETTING_TRACK_INFO);
		outer.cancelTrackInfo();
		outer.trackInfoTitle = item.title;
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
		// This path has no stream info, so the shoutcast field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Formatting must follow the field assignments, because it reads all of them.
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audioplayer_1626061181_c34dbab976.DIALOG_TRACK_INFO);
	}
}
