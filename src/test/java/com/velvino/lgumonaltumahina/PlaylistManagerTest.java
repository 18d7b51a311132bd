/*
 * Exercises the five PlaylistManager IntentServices through one table, MANAGERS, in which each M
 * entry pairs a manager class with its static setter, getter and status reader. setUp clears each
 * manager's current playlist and AudioService.playlist and records every broadcast the managers
 * send; take() turns the recorded broadcasts into ACTION:STATUS strings and clears the record.
 * run() builds the service for one request, can deliver a CANCEL to that instance first, handles
 * the request synchronously and idles the main looper so the local broadcasts arrive. The tests
 * cover EXPAND, SAVE and LOAD, LOAD's age and file checks, cancelled and malformed requests, and
 * the static status helpers over stored preferences.
 */
package com.velvino.lgumonaltumahina;

import static com.velvino.lgumonaltumahina.Audioplayer_1604041644_aa9f7343ea_PlaylistManager.*;
import static com.velvino.lgumonaltumahina.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix without the manager's name, while action and broadcast names use
     * prefix(), which includes it.
     */
    private static final String X = "com.velvino.lgumonaltumahina.PlaylistManager.extra.";
    /**
     * The order matters: checkExpanded compares these arrays with each track's location, title,
     * description and type, and each kind also names a resource and an extra (for example files
     * gives FILES_RES_ID).
     */
    private static final String[] KINDS = {"files", "titles", "descriptions", "track_types"};
    /**
     * One hour in milliseconds, used to age the saved file and to set MAX_AGE_MILLISECS.
     */
    private static final long HOUR = 3600000L;

    /**
     * One table entry: the manager's service class, its static setter and getter for the current
     * playlist, and a function that reads its stored status from a context.
     */
    private static final class M {
        final Class<? extends IntentService> cls;
        final String name;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        M(Class<? extends IntentService> cls, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.cls = cls;
            // Stripping "_PlaylistManager" gives the base name that the action prefix, the
            // resource names and the test's file names are built from.
            this.name = cls.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
            this.status = status;
        }

        String prefix() {
            return "com.velvino.lgumonaltumahina." + name + ".PlaylistManager.";
        }
    }

    private static final M[] MANAGERS = {
            new M(Audioplayer_1604041644_aa9f7343ea_PlaylistManager.class,
                    Audioplayer_1604041644_aa9f7343ea_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604041644_aa9f7343ea_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1604041644_aa9f7343ea_PlaylistManager::getStatus),
            new M(Audioplayer_1604049707_3d1b2d104e_PlaylistManager.class,
                    Audioplayer_1604049707_3d1b2d104e_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604049707_3d1b2d104e_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1604049707_3d1b2d104e_PlaylistManager::readStatus),
            new M(Audioplayer_1604050051_84485c3d7e_PlaylistManager.class,
                    Audioplayer_1604050051_84485c3d7e_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604050051_84485c3d7e_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1604050051_84485c3d7e_PlaylistManager::readStatus),
            new M(Audioplayer_1604056672_c8f107a213_PlaylistManager.class,
                    Audioplayer_1604056672_c8f107a213_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604056672_c8f107a213_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1604056672_c8f107a213_PlaylistManager::readStatus),
            new M(Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.class,
                    Audioplayer_1604057152_dc15a7a6fa_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1604057152_dc15a7a6fa_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1604057152_dc15a7a6fa_PlaylistManager::readStatus)};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (M m : MANAGERS) {
            // Every manager starts each test with no current playlist, and every broadcast kind of
            // every manager is recorded.
            m.set.accept(null);
            for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Reset so the assertSame checks only see a playlist set during this test.
        AudioService.playlist = null;
    }

    // Job of each manager: EXPAND from its arrays and save, then a fresh LOAD reads it back.
    @Test
    public void expandSavesAndLoadReadsBack() {
        for (M m : MANAGERS) {
            String file = m.name + ".json";
            // The playlist set before EXPAND provides the header fields that checkExpanded expects
            // to survive expanding.
            m.set.accept(playlist("pl-" + m.name));
            run(m, expand(m, file).putExtra(X + "SAVE_AFTER_EXPANDING", true), false);
            assertEquals(asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), take(m));
            checkExpanded(m, m.get.get());
            // Expanding also sets the expanded playlist as the one AudioService holds.
            assertSame(m.get.get(), AudioService.playlist);

            m.set.accept(null);
            run(m, action(m, "LOAD").putExtra(X + "FILENAME", file), false);
            // The first broadcast after LOAD carries the saved playlist's id in PLAYLIST_ID.
            assertEquals("pl-" + m.name, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(singletonList("PLAYLIST_LOADED:null"), take(m));
            checkExpanded(m, m.get.get());
            assertSame(m.get.get(), AudioService.playlist);
            assertEquals(FRESH, m.status.apply(app));
        }
    }

    // LOAD rules: MAX_AGE_MILLISECS (0 = no check), a missing file, an unparsable file.
    @Test
    public void loadChecksAgeAndFile() throws Exception {
        M m = MANAGERS[0];
        m.set.accept(playlist("pl"));
        run(m, action(m, "SAVE").putExtra(X + "FILENAME", "p.json"), false);
        assertEquals(singletonList("PLAYLIST_SAVED:null"), take(m));
        // The saved file is aged two hours: a 3 hour maximum loads it, a 1 hour maximum reports
        // STALE and leaves no playlist, and 0 loads it without any age check.
        assertTrue(app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 2 * HOUR));
        assertEquals("PLAYLIST_LOADED:null", load(m, "p.json", 3 * HOUR));
        assertNotNull(m.get.get());
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(m, "p.json", HOUR));
        assertNull(m.get.get());
        assertEquals(STALE, m.status.apply(app));
        assertEquals("PLAYLIST_LOADED:null", load(m, "p.json", 0));

        // A missing file gives NOT_FOUND as the NOT_LOADED status.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", load(m, "none.json", 0));
        // The JSON is cut off before its closing brace, so parsing it fails.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":\"x\"".getBytes("UTF-8"));
        }
        // The last successful load left a playlist in AudioService; a failing load in any manager
        // must leave that same object in place.
        Playlist playing = AudioService.playlist;
        assertNotNull(playing);
        for (M each : MANAGERS) {
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", load(each, "bad.json", 0));
            assertEquals(ERROR_LOADING, each.status.apply(app));
        }
        assertNull(m.get.get());
        assertSame(playing, AudioService.playlist);
    }

    // CANCEL before LOAD/EXPAND, EXPAND with no playlist, SAVE with no file name: each ends in ERROR.
    @Test
    public void cancelAndBadRequestsBroadcastErrors() {
        M m = MANAGERS[0];
        Playlist p = playlist("pl");
        m.set.accept(p);
        run(m, action(m, "SAVE").putExtra(X + "FILENAME", "p.json"), false);
        take(m);

        m.set.accept(null);
        // A CANCEL received before LOAD ends it with only the CANCELLED_LOADING error, and no
        // playlist is set.
        run(m, action(m, "LOAD").putExtra(X + "FILENAME", "p.json"), true);
        assertEquals(singletonList("ERROR:CANCELLED_LOADING"), take(m));
        assertNull(m.get.get());

        m.set.accept(p);
        // A cancelled EXPAND sends CANCELLED_EXPANDING and no EXPANDED broadcast, and the same
        // playlist object stays current.
        run(m, expand(m, "p.json"), true);
        List<String> sent = take(m);
        assertTrue(sent.toString(), sent.contains("ERROR:CANCELLED_EXPANDING"));
        assertFalse(sent.contains("PLAYLIST_EXPANDED:null"));
        assertSame(p, m.get.get());

        m.set.accept(null);
        // Without a current playlist, EXPAND has nothing to fill and ends with ERROR_EXPANDING.
        run(m, expand(m, "p.json"), false);
        assertEquals(singletonList("ERROR:ERROR_EXPANDING"), take(m));

        m.set.accept(p);
        // An empty file name makes SAVE fail, and ERROR_SAVING is stored as the manager's status.
        run(m, action(m, "SAVE").putExtra(X + "FILENAME", ""), false);
        assertEquals(singletonList("ERROR:ERROR_SAVING"), take(m));
        assertEquals(ERROR_SAVING, m.status.apply(app));
    }

    // The static helpers report the status stored in the manager's preferences.
    @Test
    public void statusHelpersReadPreferences() {
        // No status is stored yet, which reads as UNKNOWN.
        assertEquals(UNKNOWN, getStatus(app));
        // The preferences file is named after the first manager's prefix without its trailing dot,
        // and the enum name is stored under the STATUS key.
        SharedPreferences prefs = app.getSharedPreferences(
                "com.velvino.lgumonaltumahina.Audioplayer_1604041644_aa9f7343ea.PlaylistManager", 0);
        for (PlaylistStatus s : new PlaylistStatus[] {LOADING, EXPANDING, SAVING, FRESH}) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, getStatus(app));
            assertEquals(s == EXPANDING, isExpanding(app));
            assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app));
            assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app));
        }
    }

    /**
     * Each header field gets a distinct value, so checkExpanded can tell whether expanding or
     * loading kept it.
     */
    private static Playlist playlist(String id) {
        Playlist p = new Playlist(id, "Name");
        p.author = "Author";
        p.artwork = "art.png";
        p.description = "Desc";
        p.category = "Cat";
        return p;
    }

    /**
     * Besides the header fields, track i must take element i of each of the four arrays; a
     * non-empty files array is required so the check is not vacuous.
     */
    private void checkExpanded(M m, Playlist p) {
        assertEquals(asList("pl-" + m.name, "Name", "Author", "art.png", "Desc", "Cat"),
                asList(p.id, p.name, p.author, p.artwork, p.description, p.category));
        String[][] arrays = new String[4][];
        for (int k = 0; k < 4; k++) {
            arrays[k] = app.getResources().getStringArray(resId(m, KINDS[k]));
        }
        assertTrue(arrays[0].length > 0);
        assertEquals(arrays[0].length, p.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            AudioItem t = p.tracks.get(i);
            assertEquals(asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
                    asList(t.location, t.title, t.description, t.type));
        }
    }

    private int resId(M m, String kind) {
        // Resource names are the lower-cased manager name, an underscore and the kind.
        return app.getResources().getIdentifier(m.name.toLowerCase() + "_" + kind, "array",
                app.getPackageName());
    }

    private Intent action(M m, String name) {
        // Each request is explicit: an action name under the manager's prefix and the manager's
        // class as the component.
        return new Intent(m.prefix() + "action." + name, null, app, m.cls);
    }

    private Intent expand(M m, String file) {
        // EXPAND carries the target file name and one resource id for each of the four kinds.
        Intent intent = action(m, "EXPAND").putExtra(X + "FILENAME", file);
        for (String kind : KINDS) {
            intent.putExtra(X + kind.toUpperCase() + "_RES_ID", resId(m, kind));
        }
        return intent;
    }

    // LOAD with no current playlist; returns its only broadcast.
    private String load(M m, String file, long maxAge) {
        // Clearing first means a success can only come from this LOAD; the test fails unless
        // exactly one broadcast is sent.
        m.set.accept(null);
        run(m, action(m, "LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge), false);
        List<String> sent = take(m);
        assertEquals(sent.toString(), 1, sent.size());
        return sent.get(0);
    }

    // As Android does: a CANCEL reaches onStartCommand of the instance that then handles the intent.
    private void run(M m, Intent intent, boolean cancelFirst) {
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(m.cls, intent).create();
        if (cancelFirst) {
            service.get().onStartCommand(action(m, "CANCEL"), 0, 1);
        }
        // handleIntent runs the request on the test thread; the CANCEL delivered beforehand went
        // to this same instance.
        service.handleIntent().destroy();
        ServiceHost.idleMainLooper();
    }

    private List<String> take(M m) {
        List<String> sent = new ArrayList<>();
        for (Intent i : got) {
            // A missing STATUS extra appears as "null", as in PLAYLIST_SAVED:null.
            sent.add(i.getAction().replace(m.prefix() + "broadcast.", "") + ":"
                    + i.getStringExtra(X + "STATUS"));
        }
        got.clear();
        return sent;
    }
}
