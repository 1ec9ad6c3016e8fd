/*
 * A Runnable bound to the player activity that closes the getting-track-info dialog and shows a
 * long toast saying track info could not be obtained.
 */
package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626060172_966a81a8db$19 implements Runnable {
    final Audioplayer_1626060172_966a81a8db activity;

    Audioplayer_1626060172_966a81a8db$19(Audioplayer_1626060172_966a81a8db activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1626060172_966a81a8db.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
