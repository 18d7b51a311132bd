package com.velvino.lgumonaltumahina;

import android.widget.Toast;

final class Audioplayer_1604057152_dc15a7a6fa$19 implements Runnable {
  final Audioplayer_1604057152_dc15a7a6fa this$0;

  Audioplayer_1604057152_dc15a7a6fa$19(Audioplayer_1604057152_dc15a7a6fa this$0) {
    this.this$0 = this$0;
  }

  /**
   * Removes dialog 3 and shows a long toast. No track fields are changed.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
