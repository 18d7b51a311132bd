/*
 * Saves a cache map to its cache file on a worker thread. onStartCommand puts the service in the
 * foreground before IntentService queues the intent. onHandleIntent then looks up the map
 * AudioCacheService registered under the file name, writes it as JSON with AudioCacheMap.save, and
 * sends a local SAVED or ERROR broadcast carrying the file name. A file name with no registered
 * map writes nothing and broadcasts ERROR. AudioCacheUpdater also uses foregroundNotification.
 */
package com.velvino.lgumonaltumahina;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that cache file. It is
 * started with startForegroundService, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super hands the intent to the
        // worker thread, so the service is in the foreground as a startForegroundService start
        // requires.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // Shown by the cache file services while they are in the foreground.
    static Notification foregroundNotification(Context context) {
        // Built on the audio_cache channel, with the channel name string as its title.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.FILENAME");
        // ERROR stays the result unless save returns normally, so a missing map and a failed write
        // send the same action.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgumonaltumahina.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
