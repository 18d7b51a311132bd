package com.velvino.lgumonaltumahina;

import java.io.File;

// What a Downloader fetched: the location, and the local file, null when there is none.
final class DownloadResult {
    final String location;
    final File file;

    DownloadResult(String location, File file) {
        this.location = location;
        this.file = file;
    }
}
