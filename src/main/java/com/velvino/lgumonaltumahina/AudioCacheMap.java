package com.velvino.lgumonaltumahina;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps audio URIs to their cache items, least recently used first. At most maxSize files stay
 * cached: caching one more deletes the file of the least recently used one. The services use it
 * from the main thread and their worker threads, hence the locking; listeners are told outside
 * the lock.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int maxSize;
    // Access order: every lookup makes an item the most recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    void setCached(String uri, boolean cached) {
        Map.Entry<String, CacheItem> evicted = null;
        synchronized (this) {
            CacheItem item = item(uri);
            if (cached && !item.cached) {
                evicted = leastRecentlyUsedCached(uri);
                if (evicted != null) {
                    evicted.getValue().cached = false;
                }
            }
            item.cached = cached;
        }
        if (evicted != null) {
            String path = evicted.getValue().path;
            boolean success = new File(path).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(evicted.getKey(), path, success);
            }
        }
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    // The map has no Context, so the folder is derived from the external storage folder.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio")
                .getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the file the URI gives, with a prefix from the URI
     * that no other item's path has.
     */
    synchronized String generatePath(String uri) {
        String fileName = URLUtil.guessFileName(uri, null, null);
        int prefix = uri.hashCode();
        while (true) {
            String path = new File(getDirectory(), String.format("%08x_%s", prefix, fileName)).getAbsolutePath();
            if (!hasPath(path, uri)) {
                return path;
            }
            prefix++;
        }
    }

    // Adds the other map's items that this one lacks.
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    /**
     * Writes the map to an app private file (a cache file) as JSON, least recently used first.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items of a cache file. FileNotFoundException when there is none; IOException when
     * it can't be read or parsed.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(content.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = item(json.getString("uri"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    // The item of a URI, made when there is none.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private Map.Entry<String, CacheItem> leastRecentlyUsedCached(String uri) {
        int cachedCount = 0;
        Map.Entry<String, CacheItem> oldest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().cached && !entry.getKey().equals(uri)) {
                cachedCount++;
                if (oldest == null) {
                    oldest = entry;
                }
            }
        }
        return cachedCount >= maxSize ? oldest : null;
    }

    private boolean hasPath(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.cached = item.cached;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
