/*
 * Runnable that removes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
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
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
