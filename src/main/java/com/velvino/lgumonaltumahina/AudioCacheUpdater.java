/*
 * Records one finished download in a cache file on a worker thread. For a SET_DOWNLOADED intent it
 * takes the map registered for the file, else the map read from the file, else a new one. It marks
 * the key cached and DOWNLOADED at the given path, saves the whole map back, and broadcasts SAVED
 * with all the intent's extras, or ERROR with just the key. Intents with any other action do
 * nothing, but every intent ends with stopForeground.
 */
package com.velvino.lgumonaltumahina;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file it was started for, when that file is not the one
 * AudioCacheService has current. Started with startForegroundService, so it goes foreground at
 * once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses AudioCacheSaver's notification under this service's own id.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.velvino.lgumonaltumahina.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.KEY");
            Intent broadcast;
            try {
                // The registered map, else the one in the file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A map built here has no delete callback, so an eviction it causes deletes
                    // the old file without telling anyone.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        map.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A new cache file.
                    }
                }
                // The path is set before setCached, which may delete the file of the least
                // recently used other cached item once the map holds the default size.
                map.setPath(key, intent.getStringExtra("com.velvino.lgumonaltumahina.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // save writes every item of the map, so a registered map's other changes reach the
                // file too.
                map.save(this, fileName);
                broadcast = new Intent("com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.SAVED");
                // Copies every extra, including KEY and PATH, so receivers know which item
                // finished.
                broadcast.putExtras(intent.getExtras());
            } catch (IOException e) {
                // This catches a file that can't be read or parsed and a failed save; only a
                // missing file during load is caught earlier.
                e.printStackTrace();
                broadcast = new Intent("com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.ERROR");
                broadcast.putExtra("com.velvino.lgumonaltumahina.extra.KEY", key);
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
