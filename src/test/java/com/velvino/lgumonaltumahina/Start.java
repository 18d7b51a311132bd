package com.velvino.lgumonaltumahina;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's start, not a test: Robolectric is the host. It starts each player screen as Android
 * would, hands the playlist intents each screen sends to its PlaylistManager, and prints each
 * screen's label and the titles its list shows. Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(
                Audioplayer_1604041644_aa9f7343ea.class, Audioplayer_1604049707_3d1b2d104e.class,
                Audioplayer_1604050051_84485c3d7e.class, Audioplayer_1604056672_c8f107a213.class,
                Audioplayer_1604057152_dc15a7a6fa.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ServiceHost.runStartedServices();
            System.out.println(activity.getTitle());
            RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
