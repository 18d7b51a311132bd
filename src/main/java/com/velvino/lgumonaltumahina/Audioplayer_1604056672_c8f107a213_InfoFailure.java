/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message when track info
 * could not be fetched.
 */
package com.velvino.lgumonaltumahina;

import android.widget.Toast;

final class Audioplayer_1604056672_c8f107a213_InfoFailure implements Runnable
{
    final Audioplayer_1604056672_c8f107a213 activity;
    Audioplayer_1604056672_c8f107a213_InfoFailure(Audioplayer_1604056672_c8f107a213 ac)
    {
        super();
        activity = ac;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
