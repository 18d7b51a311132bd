/*
 * Declares the calls a client bound to AudioCacheService can make on the audio cache: starting,
 * cancelling and deleting downloads, reading an item's state, path and file name, setting its
 * progress, status and flag, and loading and merging cache files by name.
 */
package com.velvino.lgumonaltumahina;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheApi {
    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isCachedItem(String uri);

    void setItemProgress(String uri, int progress);

    void setItemProgressAndState(String uri, int progress, CacheItem.Status status);

    void setItemState(String uri, CacheItem.Status status);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String getCacheDirectory();

    void setItemFlag(String uri, boolean enabled);

    void loadAndMergeCacheFile(String fileName);

    void setCurrentFile(String filename);
}
