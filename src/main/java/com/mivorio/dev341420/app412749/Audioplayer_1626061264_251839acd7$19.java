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
        // Closes dialog 3 and shows a long toast. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1626061264_251839acd7 player;
}
