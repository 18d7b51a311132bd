/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from string-array resources on
 * top of the current one, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences under "STATUS", so that other
 * components can poll progress through the static readStatus, isLoading, isSaving and isExpanding.
 * Results go out as local broadcasts with the DEFAULT category, and loaded or expanded playlists
 * replace the static currentPlaylist and are handed to AudioService. A CANCEL intent is caught in
 * onStartCommand on the main thread, and it sets flags that the worker checks after loading or
 * expanding.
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

public class Audioplayer_1604050051_84485c3d7e_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; EXPAND and SAVE read it, and LOAD and EXPAND
    * replace it.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * These fields are volatile because the worker thread writes them in onHandleIntent while
    * onStartCommand and onDestroy read and change them on the main thread.
    */
   private volatile Playlist.PlaylistFile fileStore;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Only the CANCEL branch of onStartCommand sets this, and nothing in this class clears it
    * again.
    */
   private volatile boolean cancelled;

   public Audioplayer_1604050051_84485c3d7e_PlaylistManager() {
      super("Audioplayer_1604050051_84485c3d7e_PlaylistManager");
   }

   /**
    * Sets max age to 0, which loadPlaylist treats as "accept any age", overriding the one-day
    * default (86400000 ms) that onHandleIntent uses when the extra is absent.
    */
   static Intent createLoadIntent(Context c, String fileName) {
      String tag = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.LOAD";
      Intent i = new Intent(tag, null, c, Audioplayer_1604050051_84485c3d7e_PlaylistManager.class);
      String key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
      i.putExtra(key, fileName);
      key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS";
      i.putExtra(key, 0L);
      return i;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, or when the file store reports
    * cancellation or an error. An error sets ERROR_LOADING; a cancellation is reported by the
    * caller.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMsecs) {
      Playlist p = null;
      this.fileStore = new Playlist.PlaylistFile();
      if(this.fileStore != null) {
         PlaylistStatus newStatus;
         try {
            // Taken before load so age is measured from the start of loading; e.g. with maxAge
            // 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and the result is
            // STALE, and a timestamp in the future (negative age) is STALE too.
            long loadingTime = System.currentTimeMillis();
            this.fileStore.load(this, fileName);
            if(this.fileStore.hasError()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            } else if(!this.fileStore.isCancelled()) {
               long t = this.fileStore.timestamp;
               long age = loadingTime - t;
               // a non-positive maximum age accepts a playlist of any age
               if(maxAgeMsecs > 0L && (age < 0L || age > maxAgeMsecs)) {
                  newStatus = PlaylistStatus.STALE;
                  this.setStatus(newStatus);
                  return p;
               }

               p = this.fileStore.read(this);
               newStatus = PlaylistStatus.FRESH;
               this.setStatus(newStatus);
            }
         } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(newStatus);
         } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(newStatus);
         }
      }

      return p;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; stored names come from saveStatus via
    * name(), so valueOf maps them back to the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper c) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      String prfsName = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager";
      SharedPreferences prfs = c.getSharedPreferences(prfsName, 0);
      if(prfs != null) {
         String key = "STATUS";
         if(prfs.contains(key)) {
            String stName = prfs.getString(key, status.name());
            status = PlaylistStatus.valueOf(stName);
         }
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.";
   }

   /**
    * Lets other code seed the playlist that a later EXPAND or SAVE intent works on.
    */
   static void setCurrentPlaylist(Playlist p) {
      currentPlaylist = p;
   }

   /**
    * The field feeds the STATUS extra of broadcastError and the guard in onDestroy, while the
    * preference feeds the static status readers.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void saveStatus(String key, PlaylistStatus itemStatus) {
      SharedPreferences.Editor e = null;
      String prfsName = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager";
      SharedPreferences prfs = this.getSharedPreferences(prfsName, 0);
      if(prfs != null) {
         e = prfs.edit();
         if(e != null) {
            e.putString(key, itemStatus.name());
            // commit writes synchronously, so the new status is persisted before the following
            // broadcast is sent.
            e.commit();
         }
      }

   }

   /**
    * A null playlist or a null or empty name fails at once with ERROR_SAVING and an ERROR
    * broadcast; otherwise the status moves SAVING to SAVED with PLAYLIST_SAVED, or to ERROR_SAVING
    * with ERROR on an IOException.
    */
   private void savePlaylist(Playlist p, String fileName) {
      if(p == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      PlaylistStatus newStatus = PlaylistStatus.SAVING;
      this.setStatus(newStatus);
      // Replacing fileStore makes a CANCEL arriving during the save target this save's file state.
      this.fileStore = new Playlist.PlaylistFile(p);
      if(this.fileStore == null) {
         return;
      }

      try {
         this.fileStore.save(this, fileName);
         newStatus = PlaylistStatus.SAVED;
         this.setStatus(newStatus);
         this.broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
         e.printStackTrace();
         newStatus = PlaylistStatus.ERROR_SAVING;
         this.setStatus(newStatus);
         this.broadcastError(fileName, null);
      }

   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper c) {
      PlaylistStatus s = readStatus(c);
      return s == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper c) {
      PlaylistStatus s = readStatus(c);
      // EXPANDING counts as loading here, and isSaving counts it as saving as well.
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper c) {
      PlaylistStatus s = readStatus(c);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent i = new Intent();
      String action = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.broadcast.PLAYLIST_SAVED";
      i.setAction(action);
      String category = "android.intent.category.DEFAULT";
      i.addCategory(category);
      String key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
      i.putExtra(key, fileName);
      this.broadcaster.sendBroadcast(i);
   }

   /**
    * STATUS comes from this.status, so every caller sets the status before calling; FILENAME and
    * PLAYLIST_ID are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent i = new Intent();
      String action = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.broadcast.ERROR";
      i.setAction(action);
      String category = "android.intent.category.DEFAULT";
      i.addCategory(category);
      String key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS";
      i.putExtra(key, this.status.name());
      if(fileName != null) {
         key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
         i.putExtra(key, fileName);
      }

      if(playlistId != null) {
         key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID";
         i.putExtra(key, playlistId);
      }

      this.broadcaster.sendBroadcast(i);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast helpers use broadcaster, so they depend on onCreate having run first.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      PlaylistStatus s = this.status;
      // While the status is SAVING, the file store is left alone, so destroying the service does
      // not mark a save in progress as cancelled.
      if(s != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isLoading() || this.fileStore.isSaving())) {
         this.fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.LOAD".equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.LOADING;
            this.setStatus(newStatus);
            String filename = intent.getStringExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME");
            // Without the extra, a playlist older than one day (86400000 ms) is treated as stale.
            long maxAge = intent.getLongExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename)) {
               newStatus = PlaylistStatus.ERROR_LOADING;
               this.setStatus(newStatus);
               this.broadcastError(filename, null);
               return;
            }

            Playlist loaded = this.loadPlaylist(filename, maxAge);
            Intent i;
            String key;
            // Any one of the three cancellation sources turns the outcome into CANCELLED_LOADING
            // with an ERROR broadcast, even if a playlist was read.
            if(!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(loaded != null) {
                  i = new Intent();
                  key = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.broadcast.PLAYLIST_LOADED";
                  i.setAction(key);
                  key = "android.intent.category.DEFAULT";
                  i.addCategory(key);
                  // currentPlaylist is set before AudioService is told and before the broadcast,
                  // so receivers calling getCurrentPlaylist see the new playlist.
                  currentPlaylist = loaded;
                  AudioService.onPlaylistLoaded(loaded);
                  key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
                  i.putExtra(key, filename);
                  key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID";
                  i.putExtra(key, loaded.id);
                  this.broadcaster.sendBroadcast(i);

                  return;
               }

               i = new Intent();
               key = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
               i.setAction(key);
               key = "android.intent.category.DEFAULT";
               i.addCategory(key);
               key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.STATUS";
               // The status is STALE, NOT_FOUND or ERROR_LOADING.
               i.putExtra(key, this.status.name());
               key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
               i.putExtra(key, filename);
               this.broadcaster.sendBroadcast(i);
               return;
            }

            newStatus = PlaylistStatus.CANCELLED_LOADING;
            this.setStatus(newStatus);
            this.broadcastError(filename, null);
            return;
         }

         if("com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.EXPAND".equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
            this.setStatus(newStatus);
            Playlist p = currentPlaylist;
            if(p == null) {
               newStatus = PlaylistStatus.ERROR_EXPANDING;
               this.setStatus(newStatus);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = p.id;
            String key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILES_RES_ID";
            int playlistResId = intent.getIntExtra(key, 0);
            key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.TITLES_RES_ID";
            int itemTitlesResId = intent.getIntExtra(key, 0);
            key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            int itemDescResId = intent.getIntExtra(key, 0);
            key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            int itemTypesResId = intent.getIntExtra(key, 0);
            key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
            String fileName = intent.getStringExtra(key);
            // An empty file name disables saving; a missing (null) name still reads the flag, and
            // savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpand = "".equals(fileName)?false:intent.getBooleanExtra("com.velvino.lgumonaltumahina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // A CANCEL received before this point skips the expansion and reports
            // CANCELLED_EXPANDING.
            if(this.cancelled) {
               newStatus = PlaylistStatus.CANCELLED_EXPANDING;
               this.setStatus(newStatus);
               this.broadcastError(null, p.id);
            } else if(p != null) {
               Resources res = this.getResources();
               if(res != null) {
                  this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                  if(this.expander != null) {
                     String[] itemFiles = res.getStringArray(playlistResId);
                     String[] itemTitles = res.getStringArray(itemTitlesResId);
                     String[] itemDescriptions = res.getStringArray(itemDescResId);
                     String[] itemTypes = res.getStringArray(itemTypesResId);
                     this.expander.description = p.description;
                     this.expander.artwork = p.artwork;
                     this.expander.author = p.author;
                     this.expander.category = p.category;
                     // The four arrays are handed over side by side, one entry per track, and
                     // build produces the expanded playlist.
                     expanded = this.expander.addTracks(itemFiles, itemTitles, itemDescriptions, itemTypes).build();
                  }
               }
            }

            // Cancellation is checked before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even when build returned a playlist.
            if(this.expander != null && this.expander.isCancelled()) {
               newStatus = PlaylistStatus.CANCELLED_EXPANDING;
               this.setStatus(newStatus);
               this.broadcastError(null, playlistId);
            } else if(expanded != null) {
               newStatus = PlaylistStatus.EXPANDED;
               this.setStatus(newStatus);
               AudioService.onPlaylistExpanded(expanded);
               Intent i = new Intent();
               String extra = "com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
               i.setAction(extra);
               extra = "android.intent.category.DEFAULT";
               i.addCategory(extra);
               currentPlaylist = expanded;
               extra = "com.velvino.lgumonaltumahina.PlaylistManager.extra.PLAYLIST_ID";
               i.putExtra(extra, expanded.id);
               this.broadcaster.sendBroadcast(i);

               // The save runs on the same worker thread after the EXPANDED broadcast, so the
               // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
               if(saveAfterExpand) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               newStatus = PlaylistStatus.ERROR_EXPANDING;
               this.setStatus(newStatus);
               this.broadcastError(null, playlistId);
            }

            return;
         }

         if("com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.SAVE".equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.SAVING;
            this.setStatus(newStatus);
            String key = "com.velvino.lgumonaltumahina.PlaylistManager.extra.FILENAME";
            String fileName = intent.getStringExtra(key);
            // savePlaylist sets SAVING again and rejects a null currentPlaylist or a missing name
            // with ERROR_SAVING.
            this.savePlaylist(currentPlaylist, fileName);
            return;
         }

         if("com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
    * still running instead of waiting behind it; the intent still reaches onHandleIntent, which
    * does nothing for it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.velvino.lgumonaltumahina.Audioplayer_1604050051_84485c3d7e.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.fileStore != null) {
               Playlist.PlaylistFile.FileState fs = Playlist.PlaylistFile.FileState.CANCELLED;
               this.fileStore.state = fs;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which also cancels a running expander.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
