/*
 * Removes the waiting dialog and shows a long toast saying the track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.mivorio.dev341420.app412749;

import android.widget.Toast;

final class Audioplayer_1626061504_f8c7e91069$19 implements Runnable {
  final Audioplayer_1626061504_f8c7e91069 owner;
  Audioplayer_1626061504_f8c7e91069$19(final Audioplayer_1626061504_f8c7e91069 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audioplayer_1626061504_f8c7e91069.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
