/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start it with action intents, and
 * createLoadIntent builds the load one. onHandleIntent dispatches on the action: loads and saves
 * go through a Playlist.PlaylistFile, while an expand builds a new playlist from string-array
 * resources with a Playlist.PlaylistExpander. Each status change goes through setStatus, which
 * keeps the volatile field and a shared-preferences entry in step, so the static helpers such as
 * isLoading can read it without a service instance. A successful load or expand replaces the
 * static currentPlaylist, which setCurrentPlaylist can also fill and which later expand and save
 * requests work on.
 */
package com.velvino.lgumonaltumahina;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604057152_dc15a7a6fa_PlaylistManager extends IntentService {
    /**
     * Prefix returned by getPackagePrefix. It ends with a dot, so callers can append a simple name
     * straight after it.
     */
    private static final String PACKAGE = "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa" + ".PlaylistManager.";

    // Broadcasts
    private static final String BROADCAST_ERROR = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Actions
    private static final String ACTION_EXPAND = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager.action.CANCEL";
    
    // Extras
    private static final String EXTRA_FILENAME = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.velvino.lgumonaltumahina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Shared prefs
    private static final String PREFS_NAME = 
            "com.velvino.lgumonaltumahina.Audioplayer_1604057152_dc15a7a6fa.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread. It mirrors the value last written to the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only from onStartCommand on the main thread. The worker reads it between steps of a load
     * or expand.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared across service instances and callers. A load or expand replaces it, and an
     * expand or save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is handled. It sends in-process
     * broadcasts only.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Controller to load/save playlists to/from file.
    private volatile Playlist.PlaylistFile playlistFile;

    // Controller to expand the playlist.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1604057152_dc15a7a6fa_PlaylistManager() {
        super("Audioplayer_1604057152_dc15a7a6fa_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file. Returns the intent.
     */
    static Intent createLoadIntent(Context context,
                                   String fileId        // File name of playlist to load
    ) {
        // The intent names this class explicitly, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileId);
        // Passing 0 turns the age check off. Without this extra, onHandleIntent would fall back to
        // a one-day limit.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from the given file. If maxAgeMillisecs > 0, then the playlist's age
     * is also checked. If it's too old, the "stale" status is set and null is returned.
     * Otherwise the playlist's age is unused.
     * Returns the loaded Playlist object, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(
            String filename,        // File name of playlist to load
            long maxAgeMillisecs   // Maximum age of playlist.
            // If older than this, the playlist is reported as stale.
            // 0 = no age check.
    ) {
        Playlist p = null;

        // Load the playlist file, then check its age.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A failed read sets ERROR_LOADING; the caller reports a cancellation.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    /**
                     * If loading was cancelled or failed, no playlist is returned.
                     */
                    if (playlistFile.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured against the timestamp stored in the file. For example, with
                    // a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // reported STALE. A negative age means the stamp is later than now, and that
                    // is also treated as stale.
                    long ageMillisecs = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Release immediately, since this playlist is too old.
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reading happens only after the age check passes, so a stale file is
                        // never parsed into a Playlist.
                        p = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the current status of the PlaylistManager, as stored in the
     * application preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // If the key is absent, the result stays UNKNOWN. The getString default below is never
        // used, because contains is checked first. valueOf throws if the stored text names no
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences aPrefs =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (aPrefs != null) {
            if (aPrefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        aPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist p, String fileId) {
        // A save needs a playlist and a non-empty file name. Otherwise control drops straight to
        // the ERROR_SAVING report at the end.
        if (p != null && fileId != null && !"".equals(fileId)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileId);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileId);
                // This return keeps a successful save from reaching the error status and broadcast
                // below. An IOException from save falls through to them instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileId, null);
    }

    /**
     * Updates the status and also writes it to the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are updated together. The field feeds the EXTRA_STATUS of
        // broadcasts, and the preference feeds readStatus.
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes a status to the preferences. Commits changes immediately.
     */
    private void writeStatus(String statusName, PlaylistStatus newStatus) {
        SharedPreferences aPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (aPrefs != null) {
            SharedPreferences.Editor prefsEditor = aPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusName, newStatus.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new status as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is attached so receivers can tell which failure happened, for example
        // CANCELLED_LOADING versus ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tests if the service is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The check goes through the persisted status, so it answers from any ContextWrapper
        // without binding to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the service is currently loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expand also counts as loading here.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the service is currently saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set here, before onHandleIntent runs, because every broadcast helper uses
        // it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file controller that is mid-save is left alone while the status is SAVING, so teardown
        // does not mark a save as cancelled. Loads and other states are flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            // If we're loading at all, request that the load be stopped
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // If we're loading at all, request a stop.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is validated, so a missing name moves the
                // status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileId = intent.getStringExtra(EXTRA_FILENAME);
                // If the playlist is too old, it is reported as stale.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (fileId == null || "".equals(fileId)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileId, null);
                } else {
                    // loadPlaylist returns null for a stale, missing, unreadable or cancelled
                    // file, and it records which case occurred in status.
                    Playlist loadedPlaylist = loadPlaylist(fileId, maxAgeMillis);

                    // If it was cancelled, then do not do anything else.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileId, null);
                    } else if (loadedPlaylist == null) {
                        // Failed to load.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status that loadPlaylist set, such
                        // as STALE or NOT_FOUND.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, fileId);
                        broadcaster.sendBroadcast(intent2);
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before AudioService is told and before
                        // the broadcast, so listeners that call getCurrentPlaylist see the new
                        // one.
                        currentPlaylist = loadedPlaylist;
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        intent2.putExtra(EXTRA_FILENAME, fileId);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // An expand works on the shared playlist, so without a prior load or
                // setCurrentPlaylist it ends in ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // The id is captured before expansion, so error broadcasts below name the
                    // playlist that was requested.
                    String currentPlaylistId = playlist.id;

                    boolean saveAfterExpanding = false;

                    // Resource IDs of the string arrays describing the tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the save flag is still read. In that
                    // case the save later reports ERROR_SAVING, because savePlaylist rejects a
                    // null name.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If it was cancelled, then do not do anything else.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // Build the expanded playlist from the resource arrays.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                // All four arrays are passed together to addTracks. build then
                                // produces the expanded playlist.
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, so the expanded
                                // playlist keeps its author, artwork, description and category.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // If it was cancelled, then do not do anything else.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced. This is the
                        // reverse of the load path's order.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                        // The save runs only after EXPANDED has been broadcast, so the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                }


            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when the inputs turn out to be invalid. savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Intercepting cancel
        // here lets it reach work already running on the worker, which would otherwise finish
        // first.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Flags are raised on each controller that exists. The running load or expand sees
            // them at its next check.
            cancelled = true;
            if (playlistFile != null) {
                // If we're loading at all, request that the load be stopped.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no id stops the service even if more intents are queued, and onDestroy
            // then flags any controller still running.
            stopSelf();
        }
        // The cancel intent is still queued through IntentService. onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
