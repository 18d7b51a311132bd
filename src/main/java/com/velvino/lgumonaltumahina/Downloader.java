package com.velvino.lgumonaltumahina;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Fetches a track's location into a folder on a worker thread, reusing a file already there, and
 * calls its DownloadCallback on that thread.
 */
final class Downloader {
    interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        void onStatus(String message, int code);
    }

    static final int STATUS_FAILED = -1;
    static final int STATUS_INVALID_URL = -3;

    private final File folder;

    Downloader(File folder) {
        this.folder = folder;
    }

    void download(final String location, final DownloadCallback callback) {
        new Thread(() -> {
            File file = null;
            if (!URLUtil.isValidUrl(location)) {
                callback.onStatus("Invalid URL: " + location, STATUS_INVALID_URL);
            } else {
                // Named after the URL as well as its file, so two tracks never share a file.
                File dest = new File(folder, String.format("%08x_%s", location.hashCode(),
                        URLUtil.guessFileName(location, null, null)));
                try {
                    if (!dest.exists()) {
                        DownloadHelper.download(location, dest, "audio/*",
                                Collections.singletonList("text/html"), null);
                    }
                    file = dest;
                } catch (IOException e) {
                    callback.onStatus(e.getMessage(), STATUS_FAILED);
                }
            }
            callback.onDownloadComplete(new DownloadResult(location, file));
        }, "Downloader").start();
    }
}
