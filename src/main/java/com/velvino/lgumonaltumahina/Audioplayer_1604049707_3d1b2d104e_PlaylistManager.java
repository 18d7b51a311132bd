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

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each status
 * change is written to shared preferences, so the static helpers can read it without a service
 * instance.
 */
public class Audioplayer_1604049707_3d1b2d104e_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives the service instance. It is replaced only after a successful
   * load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them and onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Nothing resets this flag, so once a CANCEL arrives, every later check in this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1604049707_3d1b2d104e_PlaylistManager()
  {
    super("Audioplayer_1604049707_3d1b2d104e_PlaylistManager");
  }

  // A max age of 0 turns off the staleness check when loading.
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.LOAD", null, context, Audioplayer_1604049707_3d1b2d104e_PlaylistManager.class);

    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null on cancel, reader failure, stale data, a missing file or an IO error. On cancel
   * or reader failure the status stays LOADING, and the caller decides what to report.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject1 = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader == null)
    {
      return localObject1;
    }
    try
    {
      // The time is taken before the read, so read time does not count toward the file's age.
      long l = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if ((this.loader.isCancelled()) || (this.loader.hasError()))
      {
        if (this.loader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localObject1;
      }
      long dif = l - this.loader.timestamp;
      // A timestamp in the future also counts as stale. For example, with a max age of 86400000
      // and a file saved 90000000 ms ago, dif exceeds the limit and the load stops here.
      if ((paramLong > 0L) && (
        (dif < 0L) || (dif > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return localObject1;
      }
      Playlist playlist = this.loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      return playlist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException dif) {

      dif.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localObject1;
  }

  /**
   * Gives UNKNOWN when no status has been stored. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus localObject1 = PlaylistStatus.UNKNOWN;
    String paramString2 = "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager";
    SharedPreferences localSharedPreferences = context.getSharedPreferences(paramString2, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String paramString3 = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      localObject1 = PlaylistStatus.valueOf(paramString3);
    }
    return localObject1;
  }

  /**
   * Action and broadcast names start with this prefix, including the trailing dot. Extra keys use
   * a different prefix.
   */
  public static String getPackagePrefix()
  {
    return "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.";
  }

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
    // A save in progress is left to finish. Only a reader or writer that is still loading or
    // saving is cancelled.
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

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent and unknown actions, including CANCEL after onStartCommand queues it, do
    // nothing here.
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String paramString2 = paramIntent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
        // The 24-hour default applies only when the extra is absent. createLoadIntent always sends
        // 0.
        long l2 = paramIntent.getLongExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((paramString2 != null) && (!"".equals(paramString2)))
        {
          Playlist localObject1 = loadPlaylist(paramString2, l2);
          // Checked after the read returns, so a CANCEL that arrives mid-read reports
          // CANCELLED_LOADING instead of a result.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(paramString2, null);
            return;
          }
          if (localObject1 != null)
          {
            if (localObject1 != null)
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = localObject1;
              AudioService.onPlaylistLoaded(localObject1);
              localIntent1.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", paramString2);
              String paramString3 = localObject1.id;
              localIntent1.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", paramString3);
              this.broadcastManager.sendBroadcast(localIntent1);
            }
            return;
          }
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          String paramString3 = this.status.name();
          localIntent2.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS", paramString3);
          localIntent2.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", paramString2);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(paramString2, null);
        return;
      }
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localObject3 = currentPlaylist;
        if (localObject3 != null)
        {
          String localObject1 = localObject3.id;
          // Every resource id extra defaults to 0 when absent. getStringArray rejects 0 with
          // Resources.NotFoundException.
          int i2 = paramIntent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILES_RES_ID", 0);
          int i3 = paramIntent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.TITLES_RES_ID", 0);
          int i4 = paramIntent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int i5 = paramIntent.getIntExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String paramString2 = paramIntent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
          boolean bool = (!"".equals(paramString2)) && (paramIntent.getBooleanExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist localObject2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject3.id);
            localObject2 = null;
          }
          else
          {
            localObject2 = null;
            if (localObject3 != null)
            {
              Resources localObject4 = getResources();
              if (localObject4 != null)
              {
                  // Stored in a field so that CANCEL and onDestroy can reach the running expander.
                  this.expander = new Playlist.PlaylistExpander(localObject3.id, localObject3.name);
                  if (this.expander != null)
                  {
                    String[] localObject5 = localObject4.getStringArray(i2);
                    String[] localObject6 = localObject4.getStringArray(i3);
                    String[] localObject7 = localObject4.getStringArray(i4);
                    String[] localObject8 = localObject4.getStringArray(i5);
                    Playlist.PlaylistExpander localObject10 = this.expander;
                    localObject10.description = localObject3.description;
                    localObject10.artwork = localObject3.artwork;
                    localObject10.author = localObject3.author;
                    localObject10.category = localObject3.category;
                    localObject2 = localObject10.addTracks(localObject5, localObject6, localObject7, localObject8).build();
                  }
                }
            }
          }
          // Checked after build, because a CANCEL can arrive while tracks are being added.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject1);
            return;
          }
          if (localObject2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localObject2);
            Playlist localObject4 = localObject2;
            if (localObject2 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localObject4;
              String localObject5 = localObject4.id;
              localIntent3.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", localObject5);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first and then
            // SAVED or ERROR.
            if (bool)
              savePlaylist(localObject2, paramString2);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localObject1);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or an empty filename ends in ERROR_SAVING.
        Playlist localObject2 = currentPlaylist;
        String localObject3 = paramIntent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
        savePlaylist(localObject2, localObject3);
      }
    }
  }

  /**
   * Reports whatever this.status holds at the moment, so set the status before calling. Null
   * arguments are left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    PlaylistStatus status = this.status;
    String paramString2 = status.name();
    localIntent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS", paramString2);
    if (fileName != null)
      localIntent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      localIntent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the reader, so a CANCEL during the save reaches the writer.
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;

      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so readStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    String paramString2 = "com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager";
    SharedPreferences localSharedPreferences = getSharedPreferences(paramString2, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        String paramString3 = paramPlaylistStatus.name();
        localEditor.putString(paramString, paramString3);
        localEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus paramContext = readStatus(context);
    return PlaylistStatus.EXPANDING == paramContext;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus paramContext = readStatus(context);
    // This also returns true while expanding.
    return (PlaylistStatus.LOADING == paramContext) || (PlaylistStatus.EXPANDING == paramContext);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus paramContext = readStatus(context);
    // This also returns true while expanding, because an expand may end with a save.
    return (PlaylistStatus.SAVING == paramContext) || (PlaylistStatus.EXPANDING == paramContext);
  }

  // Cancel is handled here, since onHandleIntent only sees it after the queued work.
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent == null)
      return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    String paramString = paramIntent.getAction();
    if ("com.velvino.lgumonaltumahina.Audioplayer_1604049707_3d1b2d104e.PlaylistManager.action.CANCEL".equals(paramString))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      // The intent being handled still finishes and reports cancellation.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
