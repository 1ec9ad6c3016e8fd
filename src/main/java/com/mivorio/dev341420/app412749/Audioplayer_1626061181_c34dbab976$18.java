/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description,
 * with the other fields blank.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061181_c34dbab976$18
	implements Runnable
{
	final AudioItem item;
	final Audioplayer_1626061181_c34dbab976 outer;

	Audioplayer_1626061181_c34dbab976$18(Audioplayer_1626061181_c34dbab976 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1626061181_c34dbab976.DIALOG_GETTING_TRACK_INFO);
		outer.cancelTrackInfo();
		// Here the dialog is prepared before the fields are filled, whereas the callback path
		// fills the fields first.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1626061181_c34dbab976.DIALOG_TRACK_INFO);
	}
}
