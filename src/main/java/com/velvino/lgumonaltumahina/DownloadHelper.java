/*
 * Copies one URI into a file on the calling thread. It rejects non-2xx HTTP replies and listed
 * media types before any byte is written. An optional listener learns the total length, is polled
 * each time another chunk of its chosen size arrives, is polled once more at the end, and can stop
 * the copy by returning true. A flag set only after that last poll decides in the finally block
 * whether destFile is deleted.
 */
package com.velvino.lgumonaltumahina;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI (http, https or file) into a file on the calling thread.
 */
final class DownloadHelper {
    interface ProgressListener {
        /**
         * Read at the start and again after each report, so the step may change between reports.
         */
        int getChunkSize();

        // Returns true when the download is to stop.
        boolean onProgress(long progressBytes);

        /**
         * Gets getContentLengthLong, which is -1 when the server gives no length.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * An HTTP error status or a media type listed as unacceptable is an IOException. The listener
     * hears of every further chunk and of the end; a download that fails or is stopped leaves no
     * file behind.
     */
    static void download(String fromUri, File destFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        // With a null header no Accept field is sent.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Example: 404 or 304 throws; 200 and 206 pass.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP status " + code + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". contains is exact, so the
                // entries must be lowercase.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mediaType)) {
                    throw new IOException("Unacceptable media type " + mediaType + " for " + fromUri);
                }
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            File folder = destFile.getParentFile();
            if (folder != null) {
                // The result of mkdirs is not checked; a missing folder surfaces as an exception
                // from FileOutputStream.
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                // Without a listener the mark is Long.MAX_VALUE, so the loop never reaches the
                // listener calls.
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    // Reads can be short, so a report fires at the first total at or past the
                    // mark. Example: with a step of 65536, a report at 65536 sets the next mark at
                    // 131072.
                    if (bytesSoFar >= nextReport) {
                        if (listener.onProgress(bytesSoFar)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                        nextReport = bytesSoFar + listener.getChunkSize();
                    }
                }
                // The final report is sent even if the total was just reported. Returning true
                // from it also discards the file.
                complete = listener == null || !listener.onProgress(bytesSoFar);
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            if (!complete) {
                // Also runs when an exception came before the file was opened.
                destFile.delete();
            }
        }
    }
}
