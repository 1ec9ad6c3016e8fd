package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626061181_c34dbab976$19
	implements Runnable
{
	final Audioplayer_1626061181_c34dbab976 outer;

	Audioplayer_1626061181_c34dbab976$19(Audioplayer_1626061181_c34dbab976 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// The getting-track-info dialog is removed, then a long toast shows the failure message.
		outer.removeDialog(Audioplayer_1626061181_c34dbab976.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
