/*
 * Downloads one requested file at a time on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * copies the request's extras, then sets its own keys over them. Cancel requests take a separate
 * path: onStartCommand handles them on the main thread before they are queued. It sets volatile
 * flags that the worker and the current ProgressCallback read. The worker records currentUri and
 * requestTimestamp so that a cancel can be matched to the running request. onCreate must set
 * localBroadcastManager before any broadcast is sent.
 */
package com.velvino.lgumonaltumahina;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download by the worker; onStartCommand and onDestroy set its flag to stop
     * the transfer in progress.
     */
    ProgressCallback progressCallback;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread and read by the worker after downloadFile returns; once true,
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request the worker is handling, compared by onStartCommand against
     * incoming cancels.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or when an existing file is kept; returns null on
     * null arguments or after broadcasting ERROR for an IOException. An IllegalArgumentException
     * from the file-name guess propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            if (destFile.isDirectory()) {
                // For a directory target, the name comes from the URI alone; for example,
                // directory /sdcard/dl and a URI ending /a.pdf give /sdcard/dl/a.pdf.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // An existing file counts as success with no request and no DOWNLOADING broadcast, so
            // the caller still sends DOWNLOADED.
            if (!overwrite && destFile.exists()) {
                return destFile;
            }
            // Keeps the Wi-Fi radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException er) {
                        er.printStackTrace();
                    }
                }

                final String absPath = destFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.velvino.lgumonaltumahina.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvino.lgumonaltumahina.extra.TO_PATH", absPath);
                localBroadcastManager.sendBroadcast(intent);

                // Stored in the field before the transfer starts, so a cancel that arrives
                // mid-download can reach its flag.
                progressCallback = new ProgressCallback(fromUri, new Intent(originalIntent));
                // DownloadHelper.download receives the callback, whose onProgress returns the
                // cancel flag on each report.
                DownloadHelper.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                return destFile;
            } catch (IOException er) {
                er.printStackTrace();

                // The caller learns of the failure from the null return and so sends no second
                // broadcast.
                broadcastError(fromUri, er.getMessage(), originalIntent);
            } finally {
                // Released in finally, so the lock is freed after success, IOException or any
                // other exception.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lgumonaltumahina.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies nothing from an intent without extras.
            intent.putExtras(originalIntent);
        }
        // Set after the copied extras so that it overrides any FROM_URI the request carried.
        intent.putExtra("com.velvino.lgumonaltumahina.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * uri may be null here, when onHandleIntent rejects a request with no FROM_URI.
     */
    private void broadcastError(String uri, String reason, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lgumonaltumahina.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.velvino.lgumonaltumahina.extra.FROM_URI", uri);
        intent.putExtra("com.velvino.lgumonaltumahina.extra.ERROR_MESSAGE", reason);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so every broadcast method can rely on this
        // field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the worker and the live callback so that a download still running stops reporting
        // progress.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has acted on a CANCEL; the queued copy is a no-op.
        if ("com.velvino.lgumonaltumahina.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.FROM_URI");
        // This is 0 when the extra is absent, and a 0 here lets any cancel for this URI match.
        requestTimestamp = intent.getLongExtra("com.velvino.lgumonaltumahina.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velvino.lgumonaltumahina.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrites by default when the extra is missing.
        boolean overwriteIfExists = intent.getBooleanExtra("com.velvino.lgumonaltumahina.extra.OVERWRITE", true);
        File downloadedFile;
        if (currentUri != null && toPath != null) {
            downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
            // Checked first, so a cancelled request reports CANCELLED even if a file came back; a
            // null result without a cancel has already been reported by downloadFile.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (downloadedFile != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.velvino.lgumonaltumahina.extra.FROM_URI", currentUri);
                broadcast.putExtra("com.velvino.lgumonaltumahina.extra.TO_PATH", downloadedFile.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.velvino.lgumonaltumahina.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.velvino.lgumonaltumahina.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download does not apply to it.
                boolean timestampValid;
                // For example, with the running request at 1000, a cancel stamped 900 is stale,
                // while 1000, 1200 or 0 applies.
                if ((timestamp == 0L) || (requestTimestamp == 0L) || (timestamp >= requestTimestamp)) {
                    timestampValid = true;
                } else {
                    timestampValid = false;
                }

                // A null URI cancels whatever is running; an empty one never matches; any other
                // URI must equal currentUri and pass the timestamp test.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && timestampValid)) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // stopSelf() with no start ID stops the service regardless of the requests
                    // still queued.
                    stopSelf();
                }
            }
        }

        // The CANCEL intent is still queued here, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener that turns progress reports into PROGRESS broadcasts and hands the
     * cancel flag back to the transfer.
     */
    final class ProgressCallback implements DownloadHelper.ProgressListener {
        // Set on the main thread, read by the worker.
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, so the chunk size is 2 MiB until then.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressCallback(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        // 5% of the total size, but no less than 2 MiB.
        @Override
        public final int getChunkSize() {
            // For example, 100 MiB gives 5 MiB and 10 MiB gives 2 MiB; the int cast caps very
            // large totals at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.velvino.lgumonaltumahina.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.velvino.lgumonaltumahina.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvino.lgumonaltumahina.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.velvino.lgumonaltumahina.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // A true return tells the transfer to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
