package com.velvino.lgumonaltumahina;

/**
 * What the audio cache knows of one URI: where its file goes, whether the file is there, and how
 * its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
