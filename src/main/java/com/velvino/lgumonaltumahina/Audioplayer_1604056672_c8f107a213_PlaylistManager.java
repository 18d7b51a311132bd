/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the playlist they act on in a static field that the static helpers share. Each request
 * records its progress through setStatus, both in a field and in shared preferences, so the static
 * readStatus queries can see it from other components. Each request ends in a local broadcast
 * carrying the filename, playlist id or status name. Cancel requests skip the queue in
 * onStartCommand and set flags that the worker checks after loading and expanding, and onDestroy
 * cancels work still running.
 */
package com.velvino.lgumonaltumahina;

import static com.velvino.lgumonaltumahina.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audioplayer_1604056672_c8f107a213_PlaylistManager extends IntentService {
	/**
	 * The action constants below spell this prefix out in full rather than concatenating it, so
	 * editing it here does not change them.
	 */
	private static final String	ACTION_PREFIX						= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.";
	private static final String	EXTRA_PREFIX						= "com.velvino.lgumonaltumahina.PlaylistManager.";

	private static final String	ACTION_LOAD							= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND						= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE							= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL						= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.action.CANCEL";

	// Parameters: EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	private static final String	BROADCAST_PLAYLIST_LOADED			= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Parameters: EXTRA_FILENAME, EXTRA_STATUS
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED		= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Parameters: EXTRA_PLAYLIST_ID
	private static final String	BROADCAST_PLAYLIST_EXPANDED			= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Parameters: EXTRA_FILENAME
	private static final String	BROADCAST_PLAYLIST_SAVED			= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Parameters: EXTRA_STATUS, EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	private static final String	BROADCAST_ERROR						= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use EXTRA_PREFIX, which differs from the action prefix, so senders and receivers
	 * must use these constants rather than build keys from the action prefix.
	 */
	private static final String	EXTRA_FILENAME						= EXTRA_PREFIX + "extra.FILENAME";
	private static final String	EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String	EXTRA_STATUS						= EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Shared-preferences file holding the last status under SETTING_STATUS; it outlives the
	 * service instance, so readStatus still reports the last state after the service stops.
	 */
	private static final String	PLAYLIST_MANAGER_SETTINGS			= "com.velvino.lgumonaltumahina.Audioplayer_1604056672_c8f107a213.PlaylistManager";
	private static final String	SETTING_STATUS						= "STATUS";

	/**
	 * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager			broadcastManager;
	/**
	 * Static so the static getters, setCurrentPlaylist and whichever instance is running share one
	 * playlist; a successful load or expand writes it, and expand and save read it.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus		status								= UNKNOWN;
	private volatile Playlist.PlaylistFile		playlistFile;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean			cancelled;

	public Audioplayer_1604056672_c8f107a213_PlaylistManager() {
		super("Audioplayer_1604056672_c8f107a213_PlaylistManager");
	}

	// Start loading a playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604056672_c8f107a213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero means the loaded file is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, 0);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, UNKNOWN.name()));
		}
		return status;
	}

	// Checks if the PlaylistManager is currently expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}

	// Sets the playlist that the expand and save actions work on
	static void setCurrentPlaylist(Playlist playlist) {
		// Callers must set this, or complete a load, before an expand or save request runs; both
		// read the field when the request is handled, not when it was sent.
		currentPlaylist = playlist;
	}

	// === Instance Methods ==============================================

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel if file IO is in progress
		if (status != SAVING) {
			// While status is SAVING this block is skipped, so a save in progress is not
			// cancelled; otherwise a PlaylistFile that is still loading or saving is marked
			// CANCELLED.
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, and the expand branch detects this
		// through isCancelled after build returns.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time in arrival order, so
		// two requests never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; intents from createLoadIntent always
				// carry 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading entirely and ends in ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					// Leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
					Playlist parsedPlaylist = loadPlaylist(filename, maxAge);
					// Check if cancelled during loading
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// The playlist isn't null if we've successfully loaded or parsed it
						if (parsedPlaylist != null) {
							// On success the static playlist is replaced and AudioService is told
							// before listeners receive PLAYLIST_LOADED.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = parsedPlaylist;
							AudioService.onPlaylistLoaded(parsedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, parsedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, for example
							// STALE for a file older than maxAge or NOT_FOUND for a missing file.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Reached when a cancel arrived during loading, seen through the cancelled
						// flag, the file state or the expander.
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Current playlist SHOULD have been loaded before if we got here
				Playlist expandedPlaylist = null;
				// Copied to a local so the rest of this branch works on one playlist even if the
				// static field is reassigned in the meantime.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {

					String originalPlaylistId = originalPlaylist.id;
					// Each id falls back to 0 when absent; callers must pass valid string-array
					// resource ids, since getStringArray throws Resources.NotFoundException for an
					// unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename
					// passes this test, but savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Check if cancelled during loading
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field rather than a local so onStartCommand and
							// onDestroy can cancel it from the main thread while tracks are being
							// added.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the remaining fields from the original playlist
								expander.description = originalPlaylist.description;
								expander.artwork = originalPlaylist.artwork;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								// Expand the resource lists and build the resulting playlist
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}

						}
					}
					// Check if cancelled during expanding
					if (expander != null && expander.isCancelled()) {
						// Checked after build because a cancel can arrive while tracks are being
						// added; a cancelled result is dropped even when build returned a
						// playlist.
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						}
					else if (expandedPlaylist != null) {
						// EXPANDED is broadcast before any save, so listeners get the expanded
						// playlist even if the save fails; the save then sends its own SAVED or
						// error broadcast and moves the status on.
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// With no playlist to expand, the error broadcast carries neither a filename
					// nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever the static playlist holds when this runs; if it is null, the
				// request ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Cancel requests are handled here, before the intent is queued
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the queued work, so a cancel
		// can reach a load or expansion the worker is already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// stopSelf leads to onDestroy, which repeats the cancellation for any file IO or
				// expander still unfinished.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Parses a playlist and returns it
	private Playlist loadPlaylist(String filename, long maxAgeMili) {
		Playlist parsedPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before load, so the file's age is measured against the moment
			// loading began.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.hasError()) {
				setStatus(ERROR_LOADING);
			} else if (!playlistFile.isCancelled()) {
				// Check if the file is up to date
				long age = now - playlistFile.timestamp;
				// With maxAge one day, a file stamped two hours earlier has age 7,200,000 ms and
				// is read as FRESH; a future timestamp gives a negative age and STALE unless
				// maxAge is 0 or less.
				if (maxAgeMili <= 0 || (age >= 0 && age <= maxAgeMili)) {
					// Only a fresh file is parsed, so STALE, NOT_FOUND, error and cancelled cases
					// all return null.
					parsedPlaylist = playlistFile.read(this);
					setStatus(FRESH);
				}
				else {
					setStatus(STALE);
				}
			}
		} catch (FileNotFoundException exception) {
			// FileNotFoundException is caught before its parent IOException so that a missing file
			// is reported apart from a read error.
			setStatus(NOT_FOUND);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return parsedPlaylist;
	}

	/**
	 * Every path that does not return after a successful save falls through to ERROR_SAVING and an
	 * error broadcast, including a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(SAVING);
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile == null) {
					return;
				}
				try {
					playlistFile.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException exception) {
					exception.printStackTrace();
				}

			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns;
	 * broadcastError reads the field, and every caller sets the status before calling it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SETTING_STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String setting, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, 0);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(setting, status.name());
				editor.commit();
			}
		}
	}

}
