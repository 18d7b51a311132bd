package com.velvino.lgumonaltumahina;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * What the five player screens share. Each lists its playlist's tracks, which its own
 * PlaylistManager loads from the screen's file or, when there is no saved playlist, expands from
 * the screen's string arrays and saves. The screens that show track info fetch a tapped track
 * with a Downloader and show its tags in dialog 2, with dialog 3 up while they wait.
 */
abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.velvino.lgumonaltumahina.PlaylistManager.extra.";

    private final Class<?> managerClass;
    // The prefix of the manager's action and broadcast names.
    private final String managerPrefix;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    private TrackAdapter adapter;

    // The info dialog's title and text, composed by each screen's fillInfoDialog.
    String dialogTitle;
    String dialogText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setTracks(getCurrentPlaylist().tracks);
            }
        }
    };

    AudioplayerActivity(Class<?> managerClass, String managerPrefix, int filesResId,
            int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    // The manager's own static members.
    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // A tap on a track; only the screens that show track info act on it.
    void onTrackClick(AudioItem item) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new DetachingRecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter(this::onTrackClick);
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    // No saved playlist: build one from the screen's arrays and save it for the next start.
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId)
                .putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName())
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    // Fetches the track into the cache folder; the callback hears of it on the worker thread.
    void requestTrackInfo(AudioItem item, Downloader.DownloadCallback callback) {
        showDialog(3);
        new Downloader(getCacheDir()).download(item.location, callback);
    }

    /**
     * Runs on the Downloader's thread: no file runs failure, a file the retriever can't read runs
     * fallback, and otherwise the callback gets the file's tags on the main thread.
     */
    void deliverTrackInfo(DownloadResult result, Runnable failure, Runnable fallback,
            InfoCallback callback) {
        if (result.file == null) {
            runOnUiThread(failure);
            return;
        }
        final TrackInfo info;
        try {
            info = TrackInfo.read(result.file);
        } catch (RuntimeException e) {
            runOnUiThread(fallback);
            return;
        }
        runOnUiThread(() -> callback.onTrackInfo(info));
    }

    // One line per non-empty value.
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    // Removes dialog 2, so the next showDialog(2) builds it from the new values.
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
