/*
 * Checks that tapping a row on four player screens shows dialog 2 with the track's title and
 * details, using tracks served from a local HTTP server. Each test saves a playlist file named
 * after the screen and builds that screen. It runs the services the screen started and checks that
 * the rows match the playlist. It then taps rows and waits for a thread named Downloader. Tags are
 * faked with Robolectric's media metadata shadow, keyed on the path where the track is expected in
 * the screen's cache directory.
 */
package com.velvino.lgumonaltumahina;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.URLUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;

    @Before
    public void serveTracks() throws Exception {
        // Port 0 lets the system choose a free port, so base is built from the bound port only
        // after the server starts, and every track URL depends on it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not really audio".getBytes("UTF-8");
            // Only the path /gone.mp3 gets a 404; any other path gets 200 and a short body, so a
            // track can be made undownloadable just by naming it gone.
            boolean found = !exchange.getRequestURI().getPath().equals("/gone.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer to send no body, which suits the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private AudioplayerActivity start(Class<? extends AudioplayerActivity> screen, String... tracks)
            throws Exception {
        // The playlist is saved before the screen is built, and the row check below asserts that
        // the screen lists exactly these titles in this order.
        Playlist playlist = new Playlist(screen.getSimpleName(), "Served");
        for (String track : tracks) {
            playlist.tracks.add(new AudioItem(track, "About " + track, base + track + ".mp3", "audio"));
        }
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(),
                screen.getSimpleName() + ".playlist");
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        ServiceHost.runStartedServices();
        assertEquals(Arrays.asList(tracks), PlayerScreensTest.rows(activity));
        return activity;
    }

    private String cached(AudioplayerActivity activity, String track) {
        // Mirrors the cache name expected for a track: the URL's hashCode as eight lowercase hex
        // digits, an underscore, then the guessed file name; a hashCode of 255 gives
        // 000000ff_song.mp3. Metadata registered under any other path would not be found for the
        // tapped track.
        String location = base + track + ".mp3";
        return new File(activity.getCacheDir(), String.format("%08x_%s", location.hashCode(),
                URLUtil.guessFileName(location, null, null))).getAbsolutePath();
    }

    // Taps a row, then waits for the download thread and runs what it posted.
    private static void tap(AudioplayerActivity activity, int row) throws InterruptedException {
        PlayerScreensTest.list(activity).getChildAt(row).performClick();
        // Each thread named Downloader is joined for up to ten seconds, so that whatever it posts
        // to the main looper is queued before the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Downloader")) {
                thread.join(10_000);
            }
        }
        ServiceHost.idleMainLooper();
    }

    private static void assertInfoDialog(AudioplayerActivity activity, String title, String text) {
        // Dialog 3 must stay absent while dialog 2 is showing with the expected title and message.
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
    }

    /**
     * Artist, album and genre are registered for the cached path, so the message must list them in
     * that order, one per line, before lastLine.
     */
    private void tapShowsTags(Class<? extends AudioplayerActivity> screen, String lastLine) throws Exception {
        AudioplayerActivity activity = start(screen, "song");
        String path = cached(activity, "song");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Genre");
        tap(activity, 0);
        assertInfoDialog(activity, "song", "Artist\nAlbum\nGenre\n" + lastLine);
    }

    // Job: a tap on a served track shows dialog 2 with its title, tags and description.
    @Test
    public void tapShowsTrackInfo1604049707() throws Exception {
        tapShowsTags(Audioplayer_1604049707_3d1b2d104e.class, "About song");
    }

    // Job: a tap on a served track shows dialog 2 with its title, tags and location.
    @Test
    public void tapShowsTrackInfo1604050051() throws Exception {
        tapShowsTags(Audioplayer_1604050051_84485c3d7e.class, base + "song.mp3");
    }

    // Job: a tap on a served track shows dialog 2 with its title, tags and location.
    @Test
    public void tapShowsTrackInfo1604056672() throws Exception {
        tapShowsTags(Audioplayer_1604056672_c8f107a213.class, base + "song.mp3");
    }

    // Job: a tap on a served track shows dialog 2 with its title, tags and location.
    @Test
    public void tapShowsTrackInfo1604057152() throws Exception {
        tapShowsTags(Audioplayer_1604057152_dc15a7a6fa.class, base + "song.mp3");
    }

    // Rules: a failed download gives the toast and no dialog 2; no tags, or an unreadable file: title and location.
    @Test
    public void undownloadableUntaggedAndUnreadableTracks() throws Exception {
        // The three rows cover the three outcomes: gone gets a 404, plain has no registered tags,
        // and reading broken throws IllegalArgumentException.
        AudioplayerActivity activity = start(Audioplayer_1604050051_84485c3d7e.class, "gone", "plain", "broken");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached(activity, "broken")),
                new IllegalArgumentException());
        tap(activity, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));

        tap(activity, 1);
        assertInfoDialog(activity, "plain", base + "plain.mp3");
        tap(activity, 2);
        assertInfoDialog(activity, "broken", base + "broken.mp3");
        // The toast count spans all three taps, so only the failed download may have shown a
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
