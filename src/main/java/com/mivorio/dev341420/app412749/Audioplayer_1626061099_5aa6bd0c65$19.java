package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626061099_5aa6bd0c65$19 implements Runnable {
    final Audioplayer_1626061099_5aa6bd0c65 activity;

    Audioplayer_1626061099_5aa6bd0c65$19(Audioplayer_1626061099_5aa6bd0c65 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 and shows a toast instead of the info dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
