package com.velvino.lgumonaltumahina;

import android.widget.Toast;

final class TrackInfoFailureNotifier
  implements Runnable
{
  final Audioplayer_1604050051_84485c3d7e outer;

  TrackInfoFailureNotifier(Audioplayer_1604050051_84485c3d7e audioplayer_1604050051_84485c3d7e)
  {
    this.outer = audioplayer_1604050051_84485c3d7e;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
