package com.velvino.lgumonaltumahina;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map on the worker thread and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velvino.lgumonaltumahina.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgumonaltumahina.extra.FILENAME", fileName);
        // The service tells a merge from a plain load by this extra.
        broadcast.putExtra("com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
