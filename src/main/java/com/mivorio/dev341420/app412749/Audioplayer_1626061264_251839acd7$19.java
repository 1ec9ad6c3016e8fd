/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Context.
 */
package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626061264_251839acd7$19
    implements Runnable
{

    Audioplayer_1626061264_251839acd7$19(Audioplayer_1626061264_251839acd7 audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1626061264_251839acd7 player;
}
