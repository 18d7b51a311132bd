/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Each status change goes through setStatus, which keeps it
 * in a volatile field and also writes its name to shared preferences, so the static is* helpers
 * can read it from other components. The loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE act on, so a LOAD or setCurrentPlaylist has to come first. Cancellation arrives
 * through onStartCommand on the main thread and flags the live loader and expander, which
 * onHandleIntent checks after the work returns.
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

public class Audioplayer_1604049707_3d1b2d104e_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance for as long as the process lives;
   * getCurrentPlaylist and setCurrentPlaylist expose it.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced by each load and save. It is volatile because onStartCommand and onDestroy mark it
   * cancelled from the main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; the broadcasts read this field, not the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Nothing in this class resets it, so after a CANCEL every later LOAD handled by the same
   * instance reports CANCELLED_LOADING and EXPAND skips the expansion.
   */
  private volatile boolean cancelled;
  /**
   * Set in onCreate; every broadcast goes through it, so no broadcast can be sent before onCreate.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1604049707_3d1b2d104e_PlaylistManager()
  {
    // IntentService uses this string to name its worker thread.
    super("Audioplayer_1604049707_3d1b2d104e_PlaylistManager");
  }

  // A max age of 0 turns off the staleness check when loading.
  static Intent createLoadIntent(Context context, String filename)
  {
    // The action must match the string onHandleIntent compares against, or the intent does
    // nothing.
    Intent intent = new Intent("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.LOAD", null, context, Audioplayer_1604049707_3d1b2d104e_PlaylistManager.class);

    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", filename);
    // Because the extra is always written, the one-day default in onHandleIntent never applies to
    // intents built here.
    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null on cancel, reader failure, stale data, a missing file or an IO error. On cancel
   * the status stays LOADING, and the caller decides what to report.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The loader goes into the field before loading starts, so a CANCEL that arrives mid-load can
    // reach it.
    this.loader = new Playlist.PlaylistFile();
    if (this.loader == null)
    {
      return null;
    }
    try
    {
      // The clock is read before load, so the time spent loading is not counted in the age.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((this.loader.isCancelled()) || (this.loader.hasError()))
      {
        // When both flags are set the error wins; a cancel alone leaves the status untouched.
        if (this.loader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      long age = now - this.loader.timestamp;
      // A timestamp in the future also counts as stale. For example, with a max age of 86400000
      // and a file saved 90000000 ms ago, age exceeds the limit and the load stops here.
      if ((maxAgeMillis > 0L) && (
        (age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // read runs only after the age check passes, so stale data is never parsed.
      Playlist playlist = this.loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so this catch has to come first for
      // NOT_FOUND to be reported.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Reads what saveStatus wrote, possibly from another component. Returns UNKNOWN until a status
   * has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must match the preferences name in saveStatus.
    String prefsName = "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager";
    SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Shared prefix of this class's action and broadcast strings. The extras use a shorter prefix
   * without the class part.
   */
  public static String getPackagePrefix()
  {
    return "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.";
  }

  /**
   * Lets other code choose the playlist that a later EXPAND or SAVE acts on, without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Loads and a pending or running expander are flagged
    // cancelled so that onHandleIntent's checks see it.
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.loader != null)
      {
        if ((this.loader.isLoading()) || (this.loader.isSaving()))
        {
          this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    if (this.expander != null)
    {
      boolean flag = (this.expander.isPending()) || (this.expander.isRunning());
      if (flag)
        this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order. Any action other than LOAD,
   * EXPAND or SAVE, CANCEL included, has no effect here.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the file name is checked, so a null or empty name moves the status from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day, used only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Checked even when a playlist came back, so a cancel during read discards the result.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before AudioService and the receivers are told, so
            // getCurrentPlaylist already returns the new playlist when they react.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcast.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
            broadcast.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          Intent broadcast = new Intent();
          broadcast.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          broadcast.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        // Reached for a null or empty file name, without creating a loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist the expand ends below with ERROR_EXPANDING and an error
        // broadcast that carries neither a file name nor an id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty-string test, so with the flag set savePlaylist is
          // still called and then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else
          {
            if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The expander is stored in the field before any work, so a CANCEL or onDestroy
                // can reach it.
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The description, artwork, author and category are copied from the current
                  // playlist; only the tracks come from the four resource arrays.
                  this.expander.description = playlist.description;
                  this.expander.artwork = playlist.artwork;
                  this.expander.author = playlist.author;
                  this.expander.category = playlist.category;
                  expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // A cancel during addTracks or build ends here even when build has returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // Unlike LOAD, AudioService is told before currentPlaylist changes, so at that moment
            // getCurrentPlaylist still returns the unexpanded playlist.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent broadcast = new Intent();
            broadcast.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcast.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcast);
            // The save starts only after PLAYLIST_EXPANDED is sent, so receivers get that before
            // PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and sends its own success or error broadcast.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  /**
   * Carries the current status name, so callers set the status first. A null file name or id
   * leaves that extra out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. While the status
   * is SAVING, onDestroy leaves the new loader alone.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;

      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first and the preferences second. Broadcasts read the field; the static is*
    // helpers read the preferences.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    String prefsName = "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager";
    SharedPreferences prefs = getSharedPreferences(prefsName, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit blocks until the write is stored, which is acceptable here because every status
        // change happens on the worker thread.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.EXPANDING == status;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
   * expand.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
  }

  // Cancel is handled here, since onHandleIntent only sees it after the queued work.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent == null)
      return super.onStartCommand(intent, flags, startId);
    String action = intent.getAction();
    if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.CANCEL".equals(action))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      // Stopping the service also drops queued intents that have not started yet.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
