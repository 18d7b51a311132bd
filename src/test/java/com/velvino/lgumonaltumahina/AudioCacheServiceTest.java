/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves the same body
 * for every path, and records each AudioCache broadcast and FileDownloader CANCELLED broadcast
 * into got. Each test creates services with start(), sends actions by calling onStartCommand with
 * intents built by action(), and lets queued work run through ServiceHost before it checks files,
 * cache maps and the recorded broadcasts. A path beginning with /held counts down requested and
 * then blocks the server thread on release, so a download can be caught while it runs and then
 * cancelled. tearDown opens that latch before it stops the server, then destroys every started
 * service and unregisters the recorder.
 */
package com.velvino.lgumonaltumahina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name in these tests is built from this package prefix;
     * URI, NAME and TO_PATH are the extra keys the service reads and echoes back.
     */
    private static final String P = "com.velvino.lgumonaltumahina.";
    private static final String URI = P + "extra.FROM_URI";
    private static final String NAME = P + "extra.FILENAME";
    private static final String TO_PATH = P + "extra.TO_PATH";
    /**
     * Every path serves these bytes, so a downloaded file can be compared byte for byte against
     * them.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each controller that start() creates, so tearDown can destroy all of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Broadcasts are kept in arrival order; received() returns the first one with a given action.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Counted down when a /held request reaches the server, which tells the test that the download
     * is running.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A /held response waits on this latch until a test or tearDown counts it down, or until 10
     * seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The cache map registry is static, so registering null for each file name the tests use
        // stops maps from an earlier test from carrying over.
        for (String name : new String[] {"cacheA", "fileA", "fileB"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // These are all the AudioCache broadcast actions, plus FileDownloader's CANCELLED, which
        // the cancel test counts.
        for (String a : "DOWNLOADED ALREADY_IN_CACHE CANCELLED DELETED SAVED LOADED STATUS_CHANGE ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent matches a filter only if every one of its categories is in the filter, so this
        // lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free port; url() reads the chosen port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/held")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals BODY.length, so the client receives the whole body and
            // then the exchange ends.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release first lets a handler still blocked on a /held request answer and return,
        // instead of waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
        // The broadcast manager is a static singleton: receivers must not outlive the test.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    // Job: DOWNLOAD caches the served file; SAVE_CACHE and a load in a new instance bring it back;
    // DELETE removes it. The bound client's API is the service.
    @Test
    @SuppressWarnings("unchecked")
    public void downloadSaveLoadAndDelete() throws Exception {
        AudioCacheService a = start();
        // The cast is unchecked because the binder's type argument is erased at run time, which is
        // why the method suppresses the warning.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) a.onBind(new Intent())).getService();
        String uri = url("/song.mp3");
        // A DOWNLOAD start command puts the service in the foreground before the download runs;
        // foreground is expected to stop once the file is cached.
        a.onStartCommand(action("DOWNLOAD", URI, uri), 0, 1);
        assertNotNull(shadowOf(a).getLastForegroundNotification());
        // Runs the queued downloader, so the file exists and the DOWNLOADED broadcast has been
        // sent before the checks.
        ServiceHost.runStartedServices();
        String path = api.getItemPath(uri);
        assertEquals(new File(api.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCachedItem(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
        assertEquals(path, received("DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(shadowOf(a).isForegroundStopped());

        // The SAVED broadcast echoes the saved file's name in the NAME extra.
        a.onStartCommand(action("SAVE_CACHE", NAME, "cacheA"), 0, 2);
        ServiceHost.runStartedServices();
        assertEquals("cacheA", received("SAVED").getStringExtra(NAME));
        // Dropping the registered map means the load by the new instance b has to read what was
        // saved to cacheA.
        AudioCacheService.registerCacheMap("cacheA", null);
        AudioCacheService b = start();
        b.setCurrentFile("cacheA");
        ServiceHost.runStartedServices();
        assertEquals("cacheA", received("LOADED").getStringExtra(NAME));
        assertEquals(path, b.getItemPath(uri));
        assertTrue(b.isCachedItem(uri));

        // DELETE is not run through ServiceHost, so await polls and idles the main looper until
        // DELETED arrives.
        b.onStartCommand(action("DELETE", URI, uri), 0, 1);
        await(() -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(b.isCachedItem(uri));
    }

    // Rules: a cached URI is ALREADY_IN_CACHE without a download or the foreground (the mended
    // fault); cancelDownload of a running download marks and broadcasts it CANCELLED.
    @Test
    public void cachedUriStaysOutOfForegroundAndRunningDownloadCancels() throws Exception {
        AudioCacheService s = start();
        String done = url("/done.mp3");
        // This first request for done completes here, which makes it a cached item before DOWNLOAD
        // asks for it again.
        assertTrue(s.downloadFile(done));
        ServiceHost.runStartedServices();
        s.onStartCommand(action("DOWNLOAD", URI, done), 0, 2);
        // Idling the main looper is enough because no downloader is started for a cached URI;
        // ALREADY_IN_CACHE carries the existing path.
        ServiceHost.idleMainLooper();
        assertEquals(s.getItemPath(done), received("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(s).getLastForegroundNotification());
        assertNull(ServiceHost.nextStartedService());

        String held = url("/held.mp3");
        assertTrue(s.downloadFile(held));
        // The downloader's intent is taken from the queue instead of being run, so the test
        // decides when and on which instance it runs.
        Intent download = ServiceHost.nextStartedService();
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The downloader's own worker runs the held download, so the CANCEL queued behind it is
        // dropped by destroy() (as after its stopSelf) and never handled as a download.
        downloader.get().onStartCommand(download, 0, 1);
        // The cancel must reach a download that is already in flight, so the test waits until the
        // server holds the request.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // cancelDownload starts a CANCEL for the downloader; it is the next started service, and
        // it is handed to the same instance, as Android delivers a start to a service that is
        // already running.
        s.cancelDownload(held);
        downloader.get().onStartCommand(ServiceHost.nextStartedService(), 0, 2);
        downloader.destroy();
        ServiceHost.idleMainLooper();
        // Cancelling records CANCELLED on the cache item and sends a STATUS_CHANGE with the URI in
        // the FILE extra and the status name in STATUS.
        assertEquals(CacheItem.Status.CANCELLED, s.getCacheItem(held).status);
        assertTrue(got.stream().anyMatch(i -> i.getAction().endsWith("STATUS_CHANGE")
                && held.equals(i.getStringExtra(P + "extra.FILE"))
                && "CANCELLED".equals(i.getStringExtra(P + "extra.STATUS"))));
        assertTrue(shadowOf(s).isForegroundStopped());
        // Releasing the server lets the held response end so the worker can return; no partial
        // file may remain once both FileDownloader CANCELLED broadcasts have arrived.
        release.countDown();
        await(() -> got.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertFalse(new File(s.getItemPath(held)).exists());
    }

    // Rules: switching files saves the old map; a download started for the old file is recorded
    // there by the updater; loadAndMergeCacheFile merges that file in and deletes it.
    @Test
    public void downloadForOtherFileIsRecordedThereThenMerged() throws Exception {
        AudioCacheService s = start();
        // fileA becomes the current cache file before anything is downloaded.
        s.setCurrentFile("fileA");
        ServiceHost.runStartedServices();
        String uri = url("/other.mp3");
        assertTrue(s.downloadFile(uri));
        // The download is kept pending so that the switch to fileB happens before it finishes.
        Intent download = ServiceHost.nextStartedService();
        s.setCurrentFile("fileB");
        // handleIntent runs the download on the test thread after the switch, so its result
        // belongs to a file that is no longer current.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        ServiceHost.runStartedServices();
        assertEquals("fileA", received("SAVED").getStringExtra(NAME));
        assertEquals(uri, received("DOWNLOADED").getStringExtra(URI));
        assertTrue(shadowOf(s).isForegroundStopped());
        // The current map is fileB's, which has no entry for the URI.
        assertFalse(s.hasItem(uri));
        // A separate map with capacity 2 and no deletion listener reads fileA straight from
        // storage to show the download was recorded there.
        AudioCacheMap inFile = new AudioCacheMap(2, null);
        inFile.load(app, "fileA");
        assertTrue(inFile.isCached(uri));

        // Merging pulls fileA's items into the current map; await polls, idling the main looper,
        // until fileA is gone from storage.
        s.loadAndMergeCacheFile("fileA");
        ServiceHost.runStartedServices();
        assertTrue(s.isCachedItem(uri));
        File fileA = app.getFileStreamPath("fileA");
        await(() -> !fileA.exists());
        assertNull(AudioCacheService.getCacheMap("fileA"));
    }

    // Rules: items gathered before the first file is chosen stay in its map; a change made while a
    // save runs is still unsaved after it.
    @Test
    public void firstFileKeepsItemsAndChangeDuringSaveStaysUnsaved() throws Exception {
        AudioCacheService s = start();
        String early = url("/early.mp3");
        // early is downloaded before any cache file has been chosen.
        assertTrue(s.downloadFile(early));
        ServiceHost.runStartedServices();
        s.setCurrentFile("fileA");
        ServiceHost.runStartedServices();
        assertTrue(s.isCachedItem(early));

        // late is queued but not run before SAVE_CACHE, so it is still pending while the save is
        // queued behind it.
        assertTrue(s.downloadFile(url("/late.mp3")));
        s.onStartCommand(action("SAVE_CACHE", NAME, "fileA"), 0, 2);
        Thread.sleep(5);
        ServiceHost.runStartedServices();
        assertEquals("fileA", received("SAVED").getStringExtra(NAME));
        // With ONLY_IF_CHANGED set, a saver is still started, which shows the map still counts as
        // changed after the first save.
        s.onStartCommand(action("SAVE_CACHE", NAME, "fileA").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        Intent again = ServiceHost.nextStartedService();
        assertNotNull(again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    // Rule: caching one file past maxSize deletes the least recently used cached item's file.
    @Test
    public void cachingPastMaxSizeDeletesLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records only URIs whose file was deleted successfully.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> {
            if (success) {
                deleted.add(uri);
            }
        });
        for (String uri : new String[] {"a", "b", "c"}) {
            File file = new File(app.getFilesDir(), uri);
            assertTrue(file.createNewFile());
            map.setPath(uri, file.getPath());
        }
        map.setCached("a", true);
        map.setCached("b", true);
        // Reading a's status counts as a use, so use order goes from a,b to b,a; caching c then
        // goes past 2 items and evicts b, the least recently used.
        map.getStatus("a");
        map.setCached("c", true);
        assertEquals(Arrays.asList("b"), deleted);
        assertFalse(new File(app.getFilesDir(), "b").exists());
        assertTrue(new File(app.getFilesDir(), "a").exists());
        assertFalse(map.isCached("b"));
    }

    /**
     * Each service is created with a START intent, and its controller is kept so tearDown can
     * destroy it.
     */
    private AudioCacheService start() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create();
        services.add(controller);
        return controller.get();
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(extra, value);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns null when no broadcast with that action has arrived yet, which lets await use it as
     * a condition.
     */
    private Intent received(String action) {
        for (Intent intent : got) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper on each round so that
     * posted broadcasts are delivered; fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
            ServiceHost.idleMainLooper();
        }
    }
}
