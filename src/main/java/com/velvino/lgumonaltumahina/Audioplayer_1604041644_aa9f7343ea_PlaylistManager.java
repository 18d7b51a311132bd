/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND builds a larger playlist from the current one plus string-array resources, and
 * ACTION_SAVE writes the current playlist out. ACTION_CANCEL is acted on in onStartCommand on the
 * main thread, which flags the service and cancels any in-flight PlaylistFile or expander that the
 * worker later checks. Each step goes through setStatus, which keeps the status in a field and in
 * private SharedPreferences, so the static helpers can read it from any component. Results reach
 * other components through local broadcasts and the static currentPlaylist, which an expand needs
 * a prior load or setCurrentPlaylist to fill.
 */
package com.velvino.lgumonaltumahina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604041644_aa9f7343ea_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so later LOAD and EXPAND intents handled by the
     * same service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; it is replaced only by a successful load, a
     * successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return "com.velvino.lgumonaltumahina.Audioplayer_1604041644_aa9f7343ea.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.velvino.lgumonaltumahina.Audioplayer_1604041644_aa9f7343ea.PlaylistManager";

    /**
     * Key under which the status enum's name is stored in the PREFS_NAME preferences.
     */
    public static final String STATUS = "STATUS";

    public static final String ERROR = getPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras default to 0 when absent, and that value is passed straight to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lgumonaltumahina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID";

    // default maximum age of a loaded playlist: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    private static final String EMPTY = "";

    public Audioplayer_1604041644_aa9f7343ea_PlaylistManager() {
        super("Audioplayer_1604041644_aa9f7343ea_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved timestamp is
     * accepted; a load intent without this extra uses the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604041644_aa9f7343ea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH, and null for STALE, NOT_FOUND,
     * ERROR_LOADING or cancellation. Example: maxAgeMillis 86400000 and a file timestamp two days
     * old gives ageMillis 172800000, which is over the limit, so the result is STALE and null. A
     * timestamp in the future makes ageMillis negative, which also counts as STALE whenever
     * maxAgeMillis is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load so the age is measured from when loading began.
                long timenow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancellation or a file error no exception is thrown and null is returned; the
                // caller reports a cancellation.
                if (playlistFile.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    long ageMillis = timenow - playlistFile.timestamp;

                    // maxAgeMillis of zero or less skips both age tests.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored; with no stored key it returns UNKNOWN. The stored
     * string always comes from an enum name(), so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains(STATUS)) {
                return PlaylistStatus.valueOf(sharedPreferences.getString(
                        STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        return PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Helpers that let other components check, without binding, what the worker is doing.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast. An
     * IOException falls through to the same error path after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null
                || EMPTY.equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling into the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change must go through here so the field and the stored preference agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(name, value.name());
                // commit writes synchronously, so the stored status is already current before any
                // broadcast that follows goes out.
                prefEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so callers set the error status first
     * and then broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist file that is loading or saving is marked cancelled, except while the status
        // is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist newPlaylist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the one-day default applies.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);
                if (filename == null || EMPTY.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself, so the failure broadcast below reads it
                // from the field.
                newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a cancel that arrived mid-load discards even
                // a successfully read playlist.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result can mean STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells
                // receivers which.
                if ((newPlaylist == null)) {
                    Intent intent0 = new Intent();
                    intent0.setAction(PLAYLIST_NOT_LOADED);
                    intent0.addCategory(Intent.CATEGORY_DEFAULT);
                    intent0.putExtra(EXTRA_STATUS, status.name());
                    intent0.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent0);
                    return;
                }
                final Intent intent0 = new Intent();
                intent0.setAction(PLAYLIST_LOADED);
                intent0.addCategory(Intent.CATEGORY_DEFAULT);
                // The new playlist is made current before AudioService is told, and before
                // receivers get PLAYLIST_LOADED.
                currentPlaylist = newPlaylist;
                // AudioService is notified only for a fresh read that was not cancelled.
                AudioService.onPlaylistLoaded(newPlaylist);
                intent0.putExtra(EXTRA_FILENAME, filename);
                intent0.putExtra(EXTRA_PLAYLIST_ID,
                        newPlaylist.id);
                broadcastManager.sendBroadcast(intent0);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                // Expanding needs a current playlist; without one the error broadcast carries
                // neither filename nor playlist id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept in a local so the error broadcasts below can still name the playlist.
                String oldPlaylistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to EMPTY, so this can be true with no filename;
                // savePlaylist then ends as ERROR_SAVING.
                boolean saveAfterExpanding = !EMPTY.equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field rather than a local so onStartCommand and
                        // onDestroy can cancel it while it runs.
                        this.expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.name);
                        if (expander != null) {
                            // audio file paths
                            String[] audioFiles = resources
                                    .getStringArray(filesResId);
                            // titles
                            String[] audioFileTitles = resources
                                    .getStringArray(titlesResId);
                            String[] audioFileDescriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] audioFileTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Metadata is copied from the old playlist so the expanded one keeps
                            // it; only the track list grows.
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;

                            // The four arrays are handed to addTracks together and the result is
                            // built in one chain.
                            newPlaylist = expander
                                    .addTracks(audioFiles, audioFileTitles,
                                            audioFileDescriptions,
                                            audioFileTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during expansion overrides a built playlist; it is discarded and
                // currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    // AudioService is told before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    final Intent intent0 = new Intent();
                    intent0.setAction(PLAYLIST_EXPANDED);
                    intent0.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intent0.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(intent0);
                    if (saveAfterExpanding) {
                        // Runs after the expand broadcast, moving the status on from EXPANDED to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the current
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queue drains; onDestroy then cancels any playlist
                // file or expander still marked as active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
