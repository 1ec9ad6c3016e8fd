package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626060172_966a81a8db$19 implements Runnable {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;

    Audioplayer_1626060172_966a81a8db$19(Audioplayer_1626060172_966a81a8db activity) {
        this.this$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
