/*
 * Runs FileDownloader under Robolectric against a local HttpServer whose handler runs on a cached
 * thread pool and answers /page with HTML, any other path not ending in .mp3 with 404, and .mp3
 * paths with a 5 MiB random BODY. run() starts one request the way Android does, idles the main
 * looper until a DOWNLOADED or ERROR broadcast has been recorded, then destroys the service and
 * returns the recorded broadcasts in order. The cancel test instead calls onHandleIntent on its
 * own thread while /slow.mp3 pauses after its first 64 KiB on the gate latch, so a CANCEL can
 * arrive in the middle of a download. requests counts each request that reaches the server.
 */
package com.velvino.lgumonaltumahina;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * B prefixes broadcast actions and X prefixes extra keys; both are built on the package prefix
     * P.
     */
    static final String P = "com.velvino.lgumonaltumahina.", B = P + "FileDownloader.broadcast.", X = P + "extra.";
    /**
     * 5 << 20 is 5 MiB, filled from a fixed seed so each run gets the same bytes, and large enough
     * that the test can expect more than one PROGRESS broadcast.
     */
    static final byte[] BODY = new byte[5 << 20];
    static {
        new Random(4).nextBytes(BODY);
    }
    final Context app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { got.add(intent); }
    };
    final AtomicInteger requests = new AtomicInteger();
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    String base;
    /**
     * Volatile because server threads read these latches while the test thread replaces them on
     * each cancel round.
     */
    volatile CountDownLatch started, gate;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Pool threads run the handlers, so a /slow.mp3 waiting on gate does not block other
        // requests; shutdownNow in tearDown interrupts a handler that is still waiting.
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        pool.shutdownNow();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    void serve(HttpExchange ex) throws IOException {
        // The counter is incremented before the path is checked, so a 404 or an HTML page counts
        // too; a download that is skipped makes no request at all.
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        try (OutputStream out = ex.getResponseBody()) {
            if (path.equals("/page")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length 6 is the byte count of "<html>".
                ex.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes());
            } else if (!path.endsWith(".mp3")) {
                // With HttpServer, a length of -1 means the response has no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, BODY.length);
                // For /slow.mp3 the first 65536 bytes are written and flushed, then the handler
                // signals started and waits on gate for up to 10 seconds before sending the rest;
                // other .mp3 paths send the whole body in one write.
                int head = path.equals("/slow.mp3") ? 65536 : 0;
                out.write(BODY, 0, head);
                out.flush();
                if (head > 0) {
                    started.countDown();
                    gate.await(10, SECONDS);
                }
                out.write(BODY, head, BODY.length - head);
            }
        } catch (IOException | InterruptedException e) { // the client stopped reading (cancelled)
        }
    }

    Intent request(String path, String to) {
        // The "tag" extra is not read by the downloader; each broadcast is checked to carry it. A
        // null path leaves out FROM_URI and a null target leaves out TO_PATH, for the error cases.
        Intent i = new Intent(app, FileDownloader.class).putExtra("tag", "mine");
        if (path != null) i.putExtra(X + "FROM_URI", base + path);
        return to == null ? i : i.putExtra(X + "TO_PATH", to);
    }

    // As Android: onStartCommand queues the request; the service's worker runs onHandleIntent.
    List<Intent> run(Intent request) throws InterruptedException {
        // got is cleared and then returned, so the list holds only this request's broadcasts, and
        // a caller must use it before the next run clears it again.
        got.clear();
        IntentServiceController<FileDownloader> c =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        c.get().onStartCommand(request, 0, 1);
        // A request gets 10 seconds to reach an outcome, or the test fails with "no outcome".
        long end = System.currentTimeMillis() + 10000;
        while (!has(B + "DOWNLOADED") && !has(B + "ERROR")) {
            assertTrue("no outcome", System.currentTimeMillis() < end);
            Thread.sleep(5);
            ServiceHost.idleMainLooper();
        }
        c.destroy();
        return got;
    }

    boolean has(String action) {
        return got.stream().anyMatch(i -> i.getAction().equals(action));
    }

    static Intent last(List<Intent> b) {
        return b.get(b.size() - 1);
    }

    // Job: a few-MiB file arrives intact with DOWNLOADING, PROGRESS and DOWNLOADED carrying the request.
    @Test
    public void downloadsFileWithProgress() throws Exception {
        String to = app.getFileStreamPath("song.mp3").getAbsolutePath();
        List<Intent> b = run(request("/song.mp3", to));
        assertArrayEquals(BODY, Files.readAllBytes(new File(to).toPath()));
        assertEquals(B + "DOWNLOADING", b.get(0).getAction());
        assertEquals(B + "DOWNLOADED", last(b).getAction());
        long bytes = 0;
        // Each PROGRESS broadcast must report more bytes than the one before it, with TOTAL_BYTES
        // equal to the body length.
        int progress = 0;
        for (Intent i : b) {
            assertEquals(base + "/song.mp3", i.getStringExtra(X + "FROM_URI"));
            assertEquals(to, i.getStringExtra(X + "TO_PATH"));
            assertEquals("mine", i.getStringExtra("tag"));
            if (i.getAction().equals(B + "PROGRESS")) {
                progress++;
                assertEquals(BODY.length, i.getLongExtra(X + "TOTAL_BYTES", 0));
                assertTrue(i.getLongExtra(X + "PROGRESS_BYTES", 0) > bytes);
                bytes = i.getLongExtra(X + "PROGRESS_BYTES", 0);
            }
        }
        assertTrue(progress >= 2);
        // Apart from PROGRESS there are only two broadcasts, DOWNLOADING and DOWNLOADED, and the
        // last PROGRESS reports the whole body.
        assertEquals(b.size(), progress + 2);
        assertEquals(BODY.length, bytes);
    }

    // Rules: an unacceptable media type, an HTTP error and missing FROM_URI/TO_PATH are ERRORs, no file.
    @Test
    public void failuresAreErrors() throws Exception {
        String to = app.getFileStreamPath("x.mp3").getAbsolutePath();
        String invalid = app.getString(R.string.error_invalid_parameters);
        Intent html = request("/page", to)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        // Each case pairs a request with the ERROR_MESSAGE it should carry, or null when the
        // message is not checked: text/html is refused as a listed media type, /missing gets a
        // 404, and the other two lack FROM_URI or TO_PATH.
        Object[][] cases = {{html, null}, {request("/missing", to), null},
                {request(null, to), invalid}, {request("/song.mp3", null), invalid}};
        for (Object[] c : cases) {
            List<Intent> b = run((Intent) c[0]);
            assertEquals(B + "ERROR", last(b).getAction());
            assertFalse(has(B + "DOWNLOADED"));
            if (c[1] != null) assertEquals(c[1], last(b).getStringExtra(X + "ERROR_MESSAGE"));
            // The same target path is used in all four cases, so none of them may leave a file
            // behind.
            assertFalse(new File(to).exists());
        }
    }

    // Rules: an existing file, OVERWRITE false: DOWNLOADED, no request; a folder TO_PATH: the URI's file name.
    @Test
    public void existingFileAndFolderTarget() throws Exception {
        File kept = app.getFileStreamPath("kept.mp3");
        Files.write(kept.toPath(), new byte[]{1});
        // With OVERWRITE false and a file already present, the only broadcast is DOWNLOADED, and
        // the request counter stays 0.
        List<Intent> b = run(request("/song.mp3", kept.getAbsolutePath()).putExtra(X + "OVERWRITE", false));
        assertEquals(1, b.size());
        assertEquals(B + "DOWNLOADED", last(b).getAction());
        assertEquals(0, requests.get());

        File dir = new File(app.getFilesDir(), "music");
        assertTrue(dir.mkdirs());
        // When TO_PATH is a directory, the file is named after the last segment of the URI path
        // (song.mp3), and the broadcast's TO_PATH reports that full path.
        b = run(request("/song.mp3", dir.getAbsolutePath()));
        File file = new File(dir, "song.mp3");
        assertEquals(B + "DOWNLOADED", last(b).getAction());
        assertEquals(file.getAbsolutePath(), last(b).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    // Rule: a CANCEL for the running URI, or one with no extras, ends it as CANCELLED, no file;
    // one older than the request is ignored. The queued CANCEL itself gives no ERROR.
    @Test
    public void cancelStopsRunningDownloadUnlessOlder() throws Exception {
        // Three rounds: stamp 500 with a cancel stamped 1000 cancels; stamp 2000 makes the cancel
        // older than the request, so it is ignored; stamp 0 sends a cancel with no extras, which
        // cancels.
        for (long stamp : new long[]{500, 2000, 0}) {
            boolean ignored = stamp > 1000;
            // Each round writes to its own target, so one round's file cannot affect the next
            // round's checks.
            File to = app.getFileStreamPath("slow" + stamp);
            Intent dl = request("/slow.mp3", to.getAbsolutePath()).putExtra(X + "TIMESTAMP", stamp);
            // Fresh latches must be in place before the request reaches the server, because the
            // handler reads them when /slow.mp3 arrives.
            started = new CountDownLatch(1);
            gate = new CountDownLatch(1);
            got.clear();
            IntentServiceController<FileDownloader> c =
                    Robolectric.buildIntentService(FileDownloader.class, dl).create();
            FileDownloader service = c.get();
            // Running onHandleIntent on a separate thread leaves the test thread free to deliver
            // CANCEL while the download is blocked.
            Thread t = new Thread(() -> service.onHandleIntent(dl));
            t.start();
            assertTrue(started.await(10, SECONDS));
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
            if (stamp > 0) cancel.putExtra(X + "FROM_URI", base + "/slow.mp3").putExtra(X + "TIMESTAMP", 1000L);
            // The CANCEL goes to the running instance through onStartCommand, as Android delivers
            // a start to a service that is already running.
            service.onStartCommand(cancel, 0, 2);
            // Opening the gate lets the server send the rest, or fail while writing if the client
            // has stopped reading.
            gate.countDown();
            // The worker must finish within 10 seconds in all three rounds, whether it was
            // cancelled or not.
            t.join(10000);
            assertFalse(t.isAlive());
            ServiceHost.idleMainLooper();
            assertEquals(!ignored, has(B + "CANCELLED"));
            assertEquals(ignored, has(B + "DOWNLOADED"));
            assertFalse(has(B + "ERROR"));
            if (ignored) assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
            else assertFalse(to.exists());
            c.destroy();
        }
    }
}
