/*
 * Runs on the main thread when the download produced no file: closes waiting dialog 3 and shows a
 * long toast saying track info can't be had.
 */
package com.velvino.lgumonaltumahina;

import android.widget.Toast;

final class Audioplayer_1604049707_3d1b2d104e_InfoFailure implements Runnable
{
    final Audioplayer_1604049707_3d1b2d104e outer;

    Audioplayer_1604049707_3d1b2d104e_InfoFailure(Audioplayer_1604049707_3d1b2d104e outer) {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
