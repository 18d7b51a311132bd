/*
 * Builds each of the five player activity classes in SCREENS under Robolectric and inspects the
 * RecyclerView that each one places as the first child of its content view. list() finds that
 * view, and rows() reads the text1 TextView of every row currently attached. The first test checks
 * that a screen's titles come from its own string array and round-trip through its .playlist file.
 * The other two tests run under fixed configuration qualifiers to check the span count that
 * ColumnGridLayoutManager settles on, and that the list drops its adapter on destroy.
 */
package com.velvino.lgumonaltumahina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1604041644_aa9f7343ea.class, Audioplayer_1604049707_3d1b2d104e.class,
            Audioplayer_1604050051_84485c3d7e.class, Audioplayer_1604056672_c8f107a213.class,
            Audioplayer_1604057152_dc15a7a6fa.class);

    static RecyclerView list(Activity screen) {
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    // Job: with no saved playlist a screen lists its arrays' titles and saves them; started again it LOADs them.
    @Test
    public void screenExpandsAndSavesItsPlaylistThenLoadsItFromTheFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            String name = screen.getSimpleName();
            // The array name is the class's simple name in lower case plus "_titles", looked up by
            // name in this package.
            List<String> titles = Arrays.asList(app.getResources().getStringArray(app.getResources()
                    .getIdentifier(name.toLowerCase(Locale.ROOT) + "_titles", "array", app.getPackageName())));
            ActivityController<? extends AudioplayerActivity> first = Robolectric.buildActivity(screen);
            // With no current playlist set, setup has to build the playlist from the screen's
            // arrays and save it.
            first.get().setCurrentPlaylist(null);
            first.setup();
            // Runs the started work so the list is filled and the .playlist file is written before
            // the rows are read.
            ServiceHost.runStartedServices();
            assertEquals(name, titles, rows(first.get()));
            assertTrue(name, app.getFileStreamPath(name + ".playlist").exists());
            first.pause().stop().destroy();

            // Clearing the playlist again makes the second instance start a LOAD from the saved
            // file instead of reusing the first one.
            first.get().setCurrentPlaylist(null);
            AudioplayerActivity again = Robolectric.buildActivity(screen).setup().get();
            Intent load = ServiceHost.nextStartedService();
            assertTrue(name, load.getAction().endsWith(".action.LOAD"));
            // The LOAD intent is handled by an IntentService of the class named in its component,
            // built and run synchronously.
            Robolectric.buildIntentService(Class.forName(load.getComponent().getClassName())
                    .asSubclass(IntentService.class), load).create().handleIntent();
            // After LOAD no further service may be started, so the rows must come from the file
            // alone.
            assertNull(name, ServiceHost.nextStartedService());
            assertEquals(name, titles, rows(again));
        }
    }

    // Rule: on a tablet held wide the grid takes the span count whose columns are nearest the reference's.
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void tabletHeldWideWidensTheGrid() {
        RecyclerView list = list(Robolectric.buildActivity(SCREENS.get(0)).setup().get());
        // At mdpi one dp is one pixel, so the 1200 dp screen gives a 1200 pixel list, on which the
        // screen's own grid has 2 spans.
        assertEquals(1200, list.getWidth());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Given a reference of 2, the manager settles on 3 spans on this wide tablet, and
        // detaching and re-adding the list must leave it at 3.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(list.getContext(), 2);
        list.setLayoutManager(grid);
        assertEquals(3, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, grid.getSpanCount());
    }

    // Rules: a phone, even held wide, keeps the span count; the list lets go of its adapter when detached.
    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void phoneKeepsTheSpanCountAndDetachedListDropsItsAdapter() {
        ActivityController<? extends AudioplayerActivity> screen = Robolectric.buildActivity(SCREENS.get(0)).setup();
        RecyclerView list = list(screen.get());
        // On this phone the screen's own grid has 1 span, while a ColumnGridLayoutManager keeps
        // the 2 spans it was given.
        assertEquals(640, list.getWidth());
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(list.getContext(), 2);
        list.setLayoutManager(grid);
        assertEquals(2, grid.getSpanCount());
        assertNotNull(list.getAdapter());
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
