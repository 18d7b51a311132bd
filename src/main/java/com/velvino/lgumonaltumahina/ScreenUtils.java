package com.velvino.lgumonaltumahina;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    // A large or xlarge screen layout.
    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The width, in pixels, a span count is meant for: the display's shorter side.
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
