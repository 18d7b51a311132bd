/*
 * Runs when track info cannot be fetched: closes dialog 3 and shows a long toast, leaving the
 * track fields and infoLoaded untouched.
 */
package com.velvino.lgumonaltumahina;

import android.widget.Toast;

final class Audioplayer_1604057152_dc15a7a6fa_InfoFailure implements Runnable {
  final Audioplayer_1604057152_dc15a7a6fa outer;

  Audioplayer_1604057152_dc15a7a6fa_InfoFailure(Audioplayer_1604057152_dc15a7a6fa outer) {
    this.outer = outer;
  }

  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
