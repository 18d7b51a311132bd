package com.velvino.lgumonaltumahina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    static final int DEFAULT_CACHE_SIZE = 1024;

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    private Set<String> pendingDownloads;

    // Counts the foreground requests; the service leaves the foreground when the count drops to zero.
    private int foregroundCount;

    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private String loadingFileName;
    private String savingFileName;
    private String queuedFileName = "";

    // Time of the last status change, used to tell whether there are unsaved changes.
    private long lastChangeTime;

    // Start time of the last completed save; changes made after it may be missing from the file.
    private long lastSaveTime;

    // Time the save in progress was started.
    private long saveStartTime;

    /**
     * This is static, so maps registered by file name outlive this service instance and are shared
     * by every instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private String currentFileName = "";

    // Broadcasts the result of file deletions made by the cache map.
    private AudioCacheMap.DeleteCallback fileDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override public final void onDeleted( String fromUri, String toPath, boolean success ) {
            if ( success )
                broadcastDeleted( fromUri, toPath );
            else
                broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
    }};

    /**
     * fileDeleteListener must stay declared above this line, because field initializers run in
     * order and moving it below would pass null to the constructor.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap( DEFAULT_CACHE_SIZE, fileDeleteListener );

    private StatusListener externalStatusListener;
    /**
     * This runs on every status change of the map it is attached to, which keeps hasUnsavedChanges
     * true until the next SAVED. It sends through localBroadcastManager, so onCreate attaches it
     * only after setting that field.
     */
    private StatusListener statusChangeListener = ( fromUri, status ) -> {
            // Track change time so we can tell if we have unsaved changes when needed.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status locally.
            Intent intent = new Intent();
                   intent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.STATUS_CHANGE" );
                   intent.addCategory( Intent.CATEGORY_DEFAULT );
                   // Listeners receive the enum constant name, so renaming a CacheItem.Status
                   // constant changes the broadcast value.
                   intent.putExtra( "com.velvino.lgumonaltumahina.extra.STATUS",     status.name() );
                   intent.putExtra( "com.velvino.lgumonaltumahina.extra.FILE", fromUri );
            localBroadcastManager.sendBroadcast( intent );
            // Notify external listener, if any.
            if ( externalStatusListener != null )
                externalStatusListener.onStatusChange( fromUri, status );
        };

    @Override // Service
    public IBinder onBind( Intent intent ) {
        return new ServiceBinder<>( this );
    }

    @Override // Service
    public boolean onUnbind( Intent intent ) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override // Service
    public void onCreate() {
        super.onCreate();

        // This must be set before the listeners and receivers below, which send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        // Get the notification manager for tray alerts for downloads.
        notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );

        // Create a notification channel for Android 8+
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // The id "audio_cache" must match the channel id in getNotificationBuilder.
            NotificationChannel notificationChannel =
                    new NotificationChannel( "audio_cache",
                                             getString( R.string.audio_manager_notification_channel ),
                                             NotificationManager.IMPORTANCE_LOW   // No sound or alerts, just persistent status.
                            );
            // createNotificationChannel does not change the importance or these settings of a
            // channel that already exists.
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            notificationChannel.setShowBadge( false );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            notificationManager.createNotificationChannel( notificationChannel );
        }

        // Create a cache map if there is none or only the empty placeholder, using default maximum cache size.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), fileDeleteListener );

        // Set status change listener so status change events will be sent by broadcast.
        cacheMap.statusListener = statusChangeListener;

        // Register broadcast receiver to get download results.
        if ( downloaderReceiver == null ) {
            IntentFilter audioCacheFilter = new IntentFilter();
            audioCacheFilter.addAction(
                    "com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADED" );
            audioCacheFilter.addAction(
                    "com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADING" );
            audioCacheFilter.addAction(
                    "com.velvino.lgumonaltumahina.FileDownloader.broadcast.PROGRESS" );
            audioCacheFilter.addAction(
                    "com.velvino.lgumonaltumahina.FileDownloader.broadcast.CANCELLED" );
            audioCacheFilter.addAction(
                    "com.velvino.lgumonaltumahina.FileDownloader.broadcast.ERROR" );
            audioCacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
                localBroadcastManager.registerReceiver( downloaderReceiver, audioCacheFilter );
        }

        // Register to receive cache saver broadcast messages.
        if ( saverReceiver == null ) {
            IntentFilter saverFilter = new IntentFilter();
                   saverFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.SAVED" );
                   saverFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.CANCELLED" );
                   saverFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.ERROR" );
                   saverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                 localBroadcastManager.registerReceiver( saverReceiver, saverFilter );
                 // An empty string, not null, marks that no save is in progress.
                 savingFileName = "";
            }
        }

        // Register to receive cache loader broadcast messages.
        if ( loaderReceiver == null ) {
            IntentFilter loaderFilter = new IntentFilter();
                   loaderFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.LOADED" );
                   loaderFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
                   loaderFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.CANCELLED" );
                   loaderFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.ERROR" );
                   loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                 localBroadcastManager.registerReceiver( loaderReceiver, loaderFilter );
                 // An empty string, not null, marks that no load is in progress.
                 loadingFileName = "";
            }
        }

        // Register to receive cache updater broadcast messages, sent after downloads
        // for other cache files have been recorded.
        if ( updaterReceiver == null ) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.SAVED" );
            updaterFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterFilter.addAction( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.ERROR" );
            updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
                localBroadcastManager.registerReceiver( updaterReceiver, updaterFilter );
        }
    }

    @Override // Service
    public void onDestroy() {
        // Receivers are removed first, so results that arrive during shutdown no longer touch this
        // instance.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // If any unsaved changes exist to the cache map file lists, save them.
        saveCacheIfChanged();

        // The save started just above runs after the saver receiver is gone, so its result is not
        // handled by this instance. savingFileName was cleared, so that save is not skipped as a
        // duplicate. The map can stay reachable through the static cacheMaps, so its listeners are
        // cleared to stop callbacks into this destroyed service.
        if ( cacheMap != null ) {
            // Disable status change listener.
            cacheMap.statusListener = null;
            // Disable file deletion listener.
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override // Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // Service
    public void onTaskRemoved( Intent intent ) {
        super.onTaskRemoved( intent );
    }

    @Override // Service
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Every start intent must carry an action; a null intent or action throws here.
        String action = intent.getAction();
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.START" ) ) {
            // Only starts the service.
        } else
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.SAVE_CACHE" ) ) {
            String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
            // Record can be requested without a file name, to save to the currently activated file.
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
                fileName = currentFileName;
            // Check if only saving if changed.
            if ( !intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.ONLY_IF_CHANGED", false )
                 || hasUnsavedChanges() )
            {
                // Launch service to save the cache map, from file name in extras,
                // or else the currently activated cache file.
                saveCache( fileName );
            }
        } else
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.LOAD_CACHE" ) ) {
            String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
            // Launch service to load the cache map, from file name in extras,
            // or else the currently activated cache file.
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
                fileName = currentFileName;
            loadCache( fileName );
        } else
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.SET_ITEM" ) ) {
            // Accepted, but nothing to do here.
        } else
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.DOWNLOAD" ) ) {
            String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
            boolean  overwrite = intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.OVERWRITE", false );
            // The AUTOPLAY extra is passed on as downloadFile's autoplay argument.
            boolean autoplay   = intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY",  false );
            PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY_INTENT" );
            downloadFile( fromUri, overwrite, autoplay, autoPlayIntent );
        } else
        if ( action.equals( "com.velvino.lgumonaltumahina.AudioCache.action.DELETE" ) ) {
            String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
            deleteCachedFile( fromUri );
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void showForegroundNotification( Notification notification ) {
        foregroundCount++;
        // Every call reuses one notification id, so concurrent downloads share a single
        // notification and each call only raises the count.
        startForeground( R.id.audio_download_notification, notification );
    }

    private void decrementForegroundCount() {
        foregroundCount--;
        // The count is clamped at zero, so extra decrements cannot leave it negative, and a later
        // increment starts again from one.
        if ( foregroundCount <= 0 ) {
            foregroundCount = 0;
            // If any unsaved changes exist to the cache map file lists, save them.
            saveCacheIfChanged();
            // The save is started before stopForeground(true), which also removes the
            // notification.
            stopForeground( true );
        }
    }

    /**
     * Starts downloading a file into the cache, unless it is already pending or cached.
     */
    public final boolean downloadFile( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent ) {
        // A URI that is already pending returns true without raising the foreground count.
        if ( isPendingDownload( fromUri ) )
            return true;
        if ( cacheMap != null ) {
            if ( fromUri != null && fromUri.length() > 0 ) {
                boolean downloaded = false;
                // With overwrite false, a cached entry is reused only while its file still exists.
                // A missing file falls through to a new download.
                if ( !overwrite && cacheMap.isCached( fromUri ) ) {
                    String existingFilePath = cacheMap.getPath( fromUri );
                    // Check if already downloaded. File can be in cache map but not filesystem.
                    File fromFile = new File( existingFilePath );
                    if ( fromFile.exists() ) {
                        cacheMap.setStatus( fromUri, CacheItem.Status.READY );
                        broadcastAlreadyInCache( fromUri, existingFilePath );
                        downloaded = true;
                    }
                }
                if ( downloaded )
                    return true;

                // The network is checked only after the cache lookup, so a file already on disk is
                // reported even when offline. Offline with no file returns false.
                if ( !NetworkUtils.isNetworkAvailable() )
                    return false;

                // QUEUED is set before the downloader starts; cancelDownload acts only on QUEUED
                // or DOWNLOADING items.
                cacheMap.setStatus( fromUri, CacheItem.Status.QUEUED );

                File cacheDir = new File( cacheMap.getDirectory() );
                // Make sure directory exists, if not, create it.
                cacheDir.mkdirs();
                // Generate the file path to write to.
                String writePath;
                // The generated path is stored, then read back through getPath for TO_PATH, so the
                // downloader writes where the map says the file is.
                writePath = cacheMap.generatePath( fromUri );
                // Update cache map with path information.
                cacheMap.setPath( fromUri, writePath );
                // Set up intent to run to download the file.
                Intent downloadIntent = new Intent( this, FileDownloader.class );
                // URL to download.
                downloadIntent.putExtra(  "com.velvino.lgumonaltumahina.extra.FROM_URI",      fromUri );
                // Local filesystem path where file will be written.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.TO_PATH",        cacheMap.getPath( fromUri ) );
                // Expected media type to be downloaded.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.ACCEPT_HEADER",  "audio/*" );
                // Whether to autoplay the file when finished.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.AUTOPLAY",       autoplay );
                // Current cache file name, to match the download's broadcasts with it.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.AUDIO_CACHE_FILENAME", currentFileName );
                // Time of the request.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.TIMESTAMP",
                                                                System.currentTimeMillis() );

                // Set a scheduled autoplay intent, to start playback when the download is done.
                if ( autoPlayIntent != null )
                     downloadIntent.putExtra(  "com.velvino.lgumonaltumahina.extra.AUTOPLAY_INTENT", autoPlayIntent );
                // Do not overwrite existing files.
                downloadIntent.putExtra(    "com.velvino.lgumonaltumahina.extra.OVERWRITE",      false );
                // Prohibit text media type.
                ArrayList<String> unacceptable = new ArrayList<>();
                                  unacceptable.add(   "text/html" );
                downloadIntent.putStringArrayListExtra( "com.velvino.lgumonaltumahina.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
                // The count is raised only here, where a download is started.
                showForegroundNotification(
                        getNotificationBuilder().setContentText( "" ).build() );
                startService( downloadIntent );
                // The URI is marked pending after startService. The DOWNLOADING handler adds it
                // again, which leaves one copy in the set.
                addPendingDownload( fromUri );
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the builder of the ongoing download notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            // The channel id must match the one created in onCreate; on Android 8+ a notification
            // with an unknown channel is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
            // One builder is shared by every download, so its text and progress carry over until
            // the next update sets them.
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Checks whether a download is pending for a URI.
     *
     * @param uri The URI to check
     * @return Whether a download is pending
     */
    boolean isPendingDownload( String uri ) {
        // The set is null while nothing is pending, so null is checked before the lookup.
        return ( pendingDownloads != null && uri != null && pendingDownloads.contains( uri ) );
    }

    private void addPendingDownload( String uri ) {
        // The set is created on first use and dropped again by removePendingDownload when it
        // empties.
        if ( pendingDownloads == null )
             pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add( uri );
    }

    private void removePendingDownload( String uri ) {
        if ( pendingDownloads != null ) {
            pendingDownloads.remove( uri );
            // An empty set is replaced by null, which isPendingDownload treats as nothing pending.
            if ( pendingDownloads.isEmpty() )
                 pendingDownloads = null;
        }
    }

    public final boolean downloadFile( String uri ) {
        return downloadFile( uri, false, false, null );
    }

    public final void cancelDownload( String uri ) {
        if ( cacheMap != null ) {
            if ( uri != null && uri.length() > 0 ) {
                CacheItem.Status status = cacheMap.getStatus( uri );
                // Items in any other state are left alone. The outcome arrives later as a
                // FileDownloader CANCELLED broadcast.
                if ( status == CacheItem.Status.QUEUED
                  || status == CacheItem.Status.DOWNLOADING )
                {
                    // Cancel asynchronously.
                    Intent cancelIntent = new Intent( "com.velvino.lgumonaltumahina.FileDownloader.action.CANCEL",
                                                                  null, getApplicationContext(), FileDownloader.class );
                    cancelIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI", uri );
                    cancelIntent.putExtra( "com.velvino.lgumonaltumahina.extra.TIMESTAMP", System.currentTimeMillis() );
                    // The current file name lets FileDownloaderReceiver match the cancellation
                    // result to this map.
                    cancelIntent.putExtra( "com.velvino.lgumonaltumahina.extra.AUDIO_CACHE_FILENAME", currentFileName );
                    startService( cancelIntent );
                }
            }
        }
    }

    public final boolean deleteCachedFile( String uri ) {
        if ( cacheMap != null ) {
            if ( uri != null && uri.length() > 0 ) {
                // Deletion is refused while no network is reported, and the method returns false.
                if ( NetworkUtils.isNetworkAvailable() ) {
                    if ( cacheMap.isCached( uri ) ) {
                        String path = cacheMap.getPath( uri );
                        // An empty path skips deletion but still returns true.
                        if ( path != null && path.length() > 0 ) {
                                // Delete asynchronously if the file exists.
                                File fileToDelete = new File( path );
                                if ( fileToDelete.exists() ) {
                                    new DeleteFileTask( new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onDeleteResult( boolean success ) {
                                            if ( success ) {
                                                // Mark the item as no longer cached.
                                                cacheMap.setCached( uri, false );
                                                cacheMap.setStatus( uri, CacheItem.Status.READY );
                                                // Broadcast deleted event to notify any listener.
                                                broadcastDeleted( uri, path );
                                            } else {
                                                // If failed, notify listener with error message.
                                                broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ) );
                                            }
                                        }
                                    } ).execute( path );
                                } else {
                                    // No file to delete, so just mark the item as no longer cached.
                                    cacheMap.setCached( uri, false );
                                    cacheMap.setStatus( uri, CacheItem.Status.READY );
                                }
                        }
                        // True means the request was accepted, not that the file is gone. When a
                        // file existed, the outcome comes later as a DELETED or ERROR broadcast.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem( String uri ) {
        if ( cacheMap != null )
             return cacheMap.getItem( uri );
        else return CacheItem.empty();
    }

    public final boolean hasItem( String uri ) {
        if ( cacheMap != null )
             return cacheMap.contains( uri );
        else return false;
    }

    public final boolean isCachedItem( String uri ) {
        if ( cacheMap != null )
             return cacheMap.isCached( uri );
        else return false;
    }

    public final void setItemProgress( String uri, int progress ) {
        if ( cacheMap != null )
             cacheMap.setProgress( uri, progress );
    }

    public final void setItemProgressAndState( String uri, int progress, CacheItem.Status status ) {
        if ( cacheMap != null )
             cacheMap.setProgressAndStatus( uri, progress, status );
    }

    public final void setItemState( String uri, CacheItem.Status status ) {
        if ( cacheMap != null )
             cacheMap.setStatus( uri, status );
    }

    public final String getItemPath( String uri ) {
        if ( cacheMap != null )
             return cacheMap.getPath( uri );
        else return "";
    }

    public final String getItemFileName( String uri ) {
        if ( cacheMap != null )
             return cacheMap.getFileName( uri );
        else return "";
    }

    public final String getCacheDirectory() {
        if ( cacheMap != null )
             return cacheMap.getDirectory();
        else return "";
    }

    public final void setItemFlag( String uri, boolean enabled ) {
        if ( cacheMap != null )
             cacheMap.setCached( uri, enabled );
    }

    // Loads another cache file to merge it into the current map and delete it,
    // unless it is the current file or was found missing before.
    public final void loadAndMergeCacheFile( String fileName ) {
        // fileName must be non-null; an empty name is ignored.
        if ( fileName.length() > 0 ) {
            boolean notFound = false;
            SharedPreferences saveServicePrefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( saveServicePrefs != null )
                 notFound = saveServicePrefs.getBoolean( "notfound_" + fileName, false );
            if ( !notFound && !fileName.equals( currentFileName ) ) {
                Intent intent = new Intent( this, AudioCacheLoader.class );
                       intent.putExtra( "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
                       // The receiver reads MERGE_AND_DELETE from the loader's results to pick the
                       // merge branches.
                       intent.putExtra( "com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE", true );
                startService( intent );
            }
        }
    }

    public final void setCurrentFile( String filename ) {
        // filename must be non-null; an empty name does nothing.
        if ( filename.length() > 0 ) {
            // With a map present, setting the first file merges the in-memory map into it, keeping
            // items gathered before any file was chosen. Switching files instead saves the old map
            // under its old name and does not merge.
            if ( cacheMap != null ) {
                // Ignore request to set current cache file name to current file.
                if ( !filename.equals( currentFileName ) ) {
                    // Check if there is already a current file that needs to be saved.
                    if ( currentFileName == null || currentFileName.length() <= 0 ) {
                        // No current file name set. Activate cache file and merge the current map into it.
                        activateCacheFile( filename, true );
                    } else {
                        // Register the current cache map under its current file name before replacing.
                        registerCacheMap( currentFileName, cacheMap );
                        // Save current map under previous name before activating new filename.
                        saveCache( currentFileName );
                        // Activate cache file without merging the current map into it.
                        activateCacheFile( filename, false );
                    }
                }
                return;
            } else {
                // No current cache map, so just activate the cache file.
                activateCacheFile( filename, false );
            }
        }
    }

    /**
     * When no map is registered for fileName, the current map is replaced by a new one, holding the
     * current items if mergeCurrent is set, and loadCache fills it. currentFileName is set last,
     * after the map swap.
     */
    private void activateCacheFile( String fileName, boolean mergeCurrent ) {
        // Set up new cache map if there is not already one for the specified file name.
        AudioCacheMap entry = getCacheMap( fileName );
        if ( entry == null ) {
            // Create a new cache map for the file.
            AudioCacheMap current = cacheMap;
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), fileDeleteListener );
            if ( mergeCurrent && current != null )
                cacheMap.merge( current );
            // Set status change listener so status change events will be sent by broadcast.
            cacheMap.statusListener = statusChangeListener;
            // Register the new map in the cacheMaps collection so it can be retrieved by file name.
            registerCacheMap( fileName, cacheMap );
            // Load the file's saved entries.
            loadCache( fileName );
        } else {
            // Set fileDeleteListener for existing cache map, since it may have been set to null.
            entry.deleteCallback = fileDeleteListener;
            // Set status change listener for existing cache map, since it may have been set to null.
            entry.statusListener = statusChangeListener;
            // Merge current cache map with existing map before using.
            if ( mergeCurrent
              && cacheMap != null
              && entry != cacheMap ) {
                // The identity check keeps a map from merging into itself when the registered map
                // is already current.
                entry.merge( cacheMap );
            }
            // Current cache map is the one registered to refer to the activated cache file name.
            cacheMap = entry;
        }
        // Set current file name to activated file name, so broadcast messages can be matched with it.
        currentFileName = fileName;
    }

    final void loadCache( String fileName ) {
        if ( fileName != null && fileName.length() > 0 ) {
             // Ignore request to load cache file name that is already loading.
             if ( !fileName.equals( loadingFileName ) ) {
                 // Launch service to load cache map from persistent file.
                 Intent intent = new Intent( this, AudioCacheLoader.class );
                        intent.putExtra( "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
                 // Register that we are loading this file name.
                 loadingFileName = fileName;
                 startService( intent );
                 // If the same file name was queued to be loaded, remove it from the queue.
                 if ( fileName.equals( queuedFileName ) )
                      queuedFileName = "";
             }
        }
    }

    // Cache maps kept by file name.

    // Saves a cache map by a file name in a static collection for later retrieval.
    public static void registerCacheMap( String fileName, AudioCacheMap map ) {
        // Null or empty names are ignored. ConcurrentHashMap rejects null values, so a null map
        // removes the entry instead.
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps == null )
                 cacheMaps = new ConcurrentHashMap<>();
            if ( cacheMaps != null ) {
                 if ( map != null )
                      cacheMaps.put( fileName, map );
                 else cacheMaps.remove( fileName );
            }
        }
    }

    // Retrieves a cache map previously saved by file name in static collection.
    public static AudioCacheMap getCacheMap( String fileName ) {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps != null )
                 return cacheMaps.get( fileName );
        }
        return null;
    }

    /**
     * Saves the current map under fileName, even when fileName is not the current file.
     */
    private void saveCache( String fileName ) {
        // Launch service to save the current cache map.
        startSaver( fileName, cacheMap );
    }

    private static void markFileNotFound( Context context, String fileName ) {
        if ( fileName != null && fileName.length() > 0 ) {
            // Remember that the file was not found.
            SharedPreferences saveServicePrefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( saveServicePrefs != null ) {
                 SharedPreferences.Editor saveServiceEditor = saveServicePrefs.edit();
                 if ( saveServiceEditor != null ) {
                      saveServiceEditor.putBoolean( "notfound_" + fileName, true );
                      saveServiceEditor.apply();
                 }
            }
        }
    }

    // Saves the current cache map if it has unsaved changes.
    private void saveCacheIfChanged() {
        if ( hasUnsavedChanges() ) {
            startSaver( currentFileName, cacheMap );
        }
    }

    /**
     * This compares wall-clock millis. A change at 2000 after a save started at 1500 counts as
     * unsaved; a change in the same millisecond as the save's start does not. Both times start at 0, so nothing is
     * unsaved before the first status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void startSaver( String fileName, AudioCacheMap cacheMap ) {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMap != null ) {
                // Ignore request to save cache file that is already saving.
                if ( !fileName.equals( savingFileName ) ) {
                    // Set up intent to save the cache map file list.
                    Intent saveCacheIntent = new Intent( this, AudioCacheSaver.class );
                    // Register the map so the saver can find it by file name.
                    registerCacheMap( fileName, cacheMap );
                                           saveCacheIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
                    // Register that we are saving this file name.
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    // On Android 8+, startForegroundService requires AudioCacheSaver to call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService( this, saveCacheIntent );
                }
            }
        }
    }

    /**
     * The backslash is tried only when there is no '/'. "a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3"
     * gives "y.mp3", "a\b/c" gives "c", and null gives "".
     */
    private static String getFileNameFromPath( String fileNameOrPath ) {
        String fileName;
        if ( fileNameOrPath != null ) {
            int subNameIndex = fileNameOrPath.lastIndexOf( '/' );
            if ( subNameIndex < 0 )
                 subNameIndex = fileNameOrPath.lastIndexOf( '\\' );
            if ( subNameIndex >= 0 )
                 fileName = fileNameOrPath.substring( subNameIndex + 1 );
            else fileName = fileNameOrPath;
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Broadcasts notification that file has already been downloaded.
     */
    private void broadcastAlreadyInCache( String url, String path ) {
        Intent alreadyInCacheIntent = new Intent();
               alreadyInCacheIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.ALREADY_IN_CACHE" );
               alreadyInCacheIntent.addCategory( Intent.CATEGORY_DEFAULT );
               // Represents the URL that was downloaded.
               alreadyInCacheIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI", url );
               // Path where the downloaded file is saved.
               alreadyInCacheIntent.putExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH",  path );
        localBroadcastManager.sendBroadcast( alreadyInCacheIntent );
    }

    /**
     * Broadcasts notification that file was downloaded to cache.
     */
    void broadcastDownloaded( String url, String path ) {
        Intent notificationIntent = new Intent();
               notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.DOWNLOADED" );
               notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
               // Represents the URL that was downloaded.
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI", url );
               // Path where the downloaded file is saved.
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH",  path );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    /**
     * Broadcasts notification that download is in progress.
     */
    void broadcastDownloading( String url, String path ) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(     "com.velvino.lgumonaltumahina.AudioCache.broadcast.DOWNLOADING" );
        notificationIntent.addCategory(   Intent.CATEGORY_DEFAULT );
        // Represents the URL being downloaded.
        notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI", url );
        // Path where the downloaded file will be saved.
        notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH",  path );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    final void broadcastLoaded( String fileName ) {
        Intent notificationIntent = new Intent();
               notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.LOADED" );
               notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
               notificationIntent.putExtra(  "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    final void broadcastCancelled( String fileName ) {
        Intent notificationIntent = new Intent();
               notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.CANCELLED" );
               notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    final void broadcastError() {
        Intent notificationIntent = new Intent();
               notificationIntent.setAction(    "com.velvino.lgumonaltumahina.AudioCache.broadcast.ERROR" );
               notificationIntent.addCategory(  Intent.CATEGORY_DEFAULT );
               // No file is associated with the error.
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    final void broadcastErrorMessage( String path, String message ) {
        Intent notificationIntent = new Intent();
               notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.ERROR" );
               notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.ERROR_MESSAGE", message );
               // The file associated with the error.
               notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILE", path );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    final void broadcastDeleted( String fromUri, String toPath ) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.DELETED" );
        notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Represents the URL the file was downloaded from.
        notificationIntent.putExtra(  "com.velvino.lgumonaltumahina.extra.FROM_URI", fromUri );
        // Path of the deleted file.
        notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH",  toPath );
        localBroadcastManager.sendBroadcast( notificationIntent );
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the file downloader.
         *
         * @param context The Context sending the Intent.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String notificationAction = intent.getAction();
            // updatePersisted is true only when the download was started for the current cache
            // file. Otherwise each handler acts only if the current map already holds the URI.
            String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.AUDIO_CACHE_FILENAME" );
            // Whether the download belongs to the current cache file.
            boolean updatePersisted = ( fileName != null && fileName.equals( currentFileName ) );
            // Check if the file download was starting and is in progress.
            if ( "com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADING".equals( notificationAction ) ) {
                 String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
                 if ( fromUri != null && fromUri.length() > 0 ) {
                      // cacheMap is used unchecked here. Receivers stay registered from onCreate
                      // to onDestroy, and in that span the shown code only assigns non-null maps
                      // to it.
                      if ( updatePersisted
                        || cacheMap.contains( fromUri ) )
                      {
                          String toPath = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH" );
                          cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
                          // Add to the downloads in progress.
                          addPendingDownload( fromUri );
                          broadcastDownloading( fromUri, toPath );
                      }
                 }
            }
            // Check if the file was succesfully downloaded.
            if ( "com.velvino.lgumonaltumahina.FileDownloader.broadcast.DOWNLOADED".equals( notificationAction ) ) {
                 String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
                 if ( fromUri != null && fromUri.length() > 0 ) {
                      if ( updatePersisted
                        || cacheMap.contains( fromUri ) )
                      {
                          String toPath = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH" );
                          // Set cache map status records of download completion.
                          cacheMap.setCached( fromUri, true );
                          cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );
                          // Start playback if requested.
                          if ( intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY", false ) ) {
                               PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY_INTENT" );
                               if ( autoPlayIntent != null ) {
                                    try {
                                        autoPlayIntent.send();
                                    } catch ( PendingIntent.CanceledException exception ) {
                                    }
                               }
                          }
                          // This is read before removePendingDownload; read after it,
                          // isPendingDownload would already be false and the decrement would be
                          // skipped.
                          boolean willScheduleOnFinish = updatePersisted
                                                      || isPendingDownload( fromUri );
                          // Remove from the downloads in progress.
                          removePendingDownload( fromUri );
                          broadcastDownloaded( fromUri, toPath );
                          if ( willScheduleOnFinish )
                               decrementForegroundCount();
                      }
                      // This runs even when the current map also held the URI, so the download is
                      // recorded in its own cache file too. The updater's SAVED then finds the URI
                      // no longer pending and does not lower the count again.
                      if ( !updatePersisted ) {
                           // Let the updater record the download in its own cache file.
                           String toPath = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH" );
                           sendSetDownloaded( fileName, fromUri, toPath, intent );
                      }
                 }
            }
            if ( "com.velvino.lgumonaltumahina.FileDownloader.broadcast.PROGRESS".equals( notificationAction ) ) {
                 String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
                 if ( fromUri != null && fromUri.length() > 0 ) {
                      if ( updatePersisted
                        || cacheMap.contains( fromUri ) )
                      {
                          long totalBytesRead = intent.getLongExtra( "com.velvino.lgumonaltumahina.extra.PROGRESS_BYTES", 0 );
                          long fileContentSize = intent.getLongExtra( "com.velvino.lgumonaltumahina.extra.TOTAL_BYTES",    0 );
                          String toPath = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.TO_PATH" );
                          String title = "";
                          if ( toPath != null )
                               title = getFileNameFromPath( toPath );
                          // Show the download progress in the notification.
                          NotificationCompat.Builder notification = getNotificationBuilder().setContentText( title )
                                                                                            .setProgress( (int)fileContentSize, (int)totalBytesRead, false );
                          notificationManager.notify( R.id.audio_download_notification, notification.build() );
                      }
                 }
            }
            // Check if download was cancelled.
            if ( "com.velvino.lgumonaltumahina.FileDownloader.broadcast.CANCELLED".equals( notificationAction ) ) {
                 String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
                 if ( fromUri != null && fromUri.length() > 0 ) {
                      if ( updatePersisted
                        || cacheMap.contains( fromUri ) )
                      {
                        // Notify status change to any listener.
                        cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );

                        // The count is lowered only for a download of the current file or one
                        // still pending.
                        if ( updatePersisted
                          || isPendingDownload( fromUri ) )
                        {
                            // Remove from the downloads in progress.
                            removePendingDownload( fromUri );
                            decrementForegroundCount();
                        }
                      }
                 }
            }
            // Check if the download failed.
            if ( "com.velvino.lgumonaltumahina.FileDownloader.broadcast.ERROR".equals( notificationAction ) ) {
                 String fromUri = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FROM_URI" );
                 if ( fromUri != null && fromUri.length() > 0 ) {
                      if ( updatePersisted
                        || cacheMap.contains( fromUri ) )
                      {
                        // Notify status change to any listener.
                        cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );

                        String errorMessage = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.ERROR_MESSAGE" );
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                             // As in broadcastErrorMessage, the message and the file it concerns.
                             Intent errorIntent = new Intent();
                                    errorIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.ERROR" );
                                    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                    errorIntent.putExtra( "com.velvino.lgumonaltumahina.extra.ERROR_MESSAGE", errorMessage );
                                    errorIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILE", fromUri );
                             localBroadcastManager.sendBroadcast( errorIntent );
                        }
                        else broadcastError();

                        if ( updatePersisted
                          || isPendingDownload( fromUri ) )
                        {
                            // Remove from the downloads in progress.
                            removePendingDownload( fromUri );
                            decrementForegroundCount();
                        }
                      }
                 }
            }
        }
    }

    void sendSetDownloaded( String fileName, String fromUri, String toPath, Intent src ) {
        // Does nothing unless the file name, URI and path are all non-empty.
        if ( fileName != null && !fileName.isEmpty()
          && fromUri   != null && !fromUri.isEmpty()
          && toPath    != null && !toPath.isEmpty() )
        {
            Intent setDownloaded = new Intent(
                "com.velvino.lgumonaltumahina.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class );
            // Preserve and include the extras of the original intent.
            if ( src != null )
                 setDownloaded.putExtras( src.getExtras() );
            // These are set after putExtras, so they replace any same-named extras copied from the
            // source. AUTOPLAY and AUTOPLAY_INTENT are carried through from that copy.
            setDownloaded.putExtra( "com.velvino.lgumonaltumahina.extra.AUDIO_CACHE_FILENAME", fileName );
            setDownloaded.putExtra(   "com.velvino.lgumonaltumahina.extra.KEY",  fromUri );
            setDownloaded.putExtra(  "com.velvino.lgumonaltumahina.extra.PATH", toPath );
            // On Android 8+, startForegroundService requires the started service to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService( this, setDownloaded );
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the cache saver.
         *
         * @param context The Context sending the Intent.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String notificationAction = intent.getAction();
            // Check if the file was succesfully saved.
            if ( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.SAVED".equals( notificationAction ) ) {
                String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                // Only the most recently started save is tracked. A result for any other name is
                // ignored and leaves lastSaveTime unchanged.
                if ( fileName != null && fileName.equals( savingFileName ) ) {
                     // Record the time the save started.
                     lastSaveTime = saveStartTime;
                     // Notify listeners that the file has been saved.
                     Intent notificationIntent = new Intent();
                            notificationIntent.setAction( "com.velvino.lgumonaltumahina.AudioCache.broadcast.SAVED" );
                            notificationIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            notificationIntent.putExtra( "com.velvino.lgumonaltumahina.extra.FILENAME", fileName );
                     localBroadcastManager.sendBroadcast( notificationIntent );
                     savingFileName = "";
                     // If another file was queued, set it up for loading.
                     if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                          // loadCache clears queuedFileName itself when the names match. The reset
                          // after it covers the case where the load is skipped because that name
                          // is already loading.
                          loadCache( queuedFileName );
                          queuedFileName = "";
                     }
                }
            }
            // Check if file save was cancelled.
            if ( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.CANCELLED".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 if ( fileName != null && fileName.equals( savingFileName ) ) {
                      // Notify listeners that the save was cancelled.
                      broadcastCancelled( fileName );
                      savingFileName = "";
                      // If another file was queued, set it up for loading.
                      if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                           loadCache( queuedFileName );
                           queuedFileName = "";
                      }
                 }
            }
            // Check if the file save encountered an error.
            if ( "com.velvino.lgumonaltumahina.AudioCacheSaver.broadcast.ERROR".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 if ( fileName != null && fileName.equals( savingFileName ) ) {
                      broadcastError();
                      savingFileName = "";
                      // If another file was queued, launch the load process.
                      if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                           loadCache( queuedFileName );
                           queuedFileName = "";
                      }
                 }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the cache loader.
         *
         * @param context The Context sending the Intent.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String notificationAction = intent.getAction();
            // Check if the file was succesfully loaded.
            if ( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.LOADED".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 if ( fileName != null && fileName.length() > 0 ) {
                      if ( intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE", false ) ) {
                           // mergeCachedFile returns false when no map is registered under
                           // fileName; then nothing is marked changed or broadcast.
                           if ( mergeCachedFile( fileName ) ) {
                                // Signal changed data.
                                lastChangeTime = System.currentTimeMillis();
                                // Notify listeners that the map merge has finished.
                                broadcastLoaded( fileName );
                           }
                      } else {
                          // A plain load result for a file that is no longer current is ignored,
                          // and loadingFileName is left as it is.
                          if ( fileName.equals( currentFileName ) ) {
                               // Activate the loaded map, merging the current map into it.
                               activateCacheFile( fileName, true );
                               // If the same file name was queued to be loaded, remove it from the queue.
                               if ( fileName.equals( queuedFileName ) )
                                    queuedFileName = "";
                               // Signal changed data.
                               lastChangeTime = System.currentTimeMillis();
                               // Notify listeners that cache file is loaded and its map is ready to use.
                               broadcastLoaded( fileName );
                               loadingFileName = "";
                          }
                      }
                 }
            }
            // Check if file load was cancelled.
            if ( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.CANCELLED".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 if ( fileName != null && fileName.equals( loadingFileName ) ) {
                      // Notify listeners that the load was cancelled.
                      broadcastCancelled( fileName );
                      loadingFileName = "";
                 }
            }
            // Check if the file to load was not found.
            if ( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 boolean mergeAndDelete = intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE", false );
                 // Merge requests that find no file are flagged in preferences. loadingFileName is
                 // not touched, since merge loads never set it.
                 if ( mergeAndDelete ) {
                      // Mark the file as not found so a later merge will not be tried on it.
                      markFileNotFound( AudioCacheService.this, fileName );
                 } else {
                     if ( fileName != null && fileName.equals( loadingFileName ) ) {
                          broadcastError();
                          loadingFileName = "";
                     }
                 }
            }
            // Check if the file load encountered an error.
            if ( "com.velvino.lgumonaltumahina.AudioCacheLoader.broadcast.ERROR".equals( notificationAction ) ) {
                 String fileName = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.FILENAME" );
                 boolean mergeAndDelete = intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.MERGE_AND_DELETE", false );
                 // Merge errors are not flagged, so loadAndMergeCacheFile may try that file again.
                 if ( !mergeAndDelete ) {
                      if ( fileName != null && fileName.equals( loadingFileName ) ) {
                           broadcastError();
                           loadingFileName = "";
                      }
                 }
            }
        }
    }

    /**
     * Merges the current map into the map loaded for fileName and makes that map current under
     * currentFileName. It then deletes fileName's file and drops the name from the registry and
     * from future merges. It returns true only when a map was registered for fileName.
     */
    boolean mergeCachedFile( String fileName ) {
        // Ignore request to merge in own file or empty file name.
        if ( fileName != null && fileName.length() > 0 && !fileName.equals( currentFileName ) ) {
                AudioCacheMap mergedCacheMap = getCacheMap( fileName );
                if ( mergedCacheMap != null ) {
                     // onDestroy nulls these listeners on the current map, so they are set
                     // again whenever a registered map is taken into use.
                     mergedCacheMap.deleteCallback = fileDeleteListener;
                     mergedCacheMap.statusListener = statusChangeListener;
                     if ( mergedCacheMap != cacheMap
                       && cacheMap != null )
                     {  // Merge items from the current map into the loaded map.
                        mergedCacheMap.merge( cacheMap );
                     }
                     // Set merged cached map as current cache map.
                     cacheMap = mergedCacheMap;
                     // Register the merged cache map under the current file name.
                     registerCacheMap( currentFileName, cacheMap );
                     File newFile;
                     // getFileStreamPath resolves the name inside the app's private files
                     // directory.
                     newFile = getFileStreamPath( fileName );
                     String path = newFile.getAbsolutePath();
                     // Delete the merged cache file if it exists.
                     if ( newFile.exists() ) {
                          // Delete asynchronously.
                          new DeleteFileTask( new DeleteFileTask.DeleteFileCallback() {
                              @Override
                              public void onDeleteResult( boolean success ) {
                                  // Nothing to do after the deletion.
                              }
                          } ).execute( path );
                     }
                     // The name is flagged even if the delete fails or the file was already gone,
                     // so no merge of this name is tried again.
                     markFileNotFound( this, fileName );
                     // Drop the merged file's map from the collection.
                     if ( fileName != null && fileName.length() > 0 ) {
                          if ( cacheMaps != null )
                               cacheMaps.remove( fileName );
                     }
                     return true;
                }
        }
        return false;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the cache updater.
         *
         * @param context The Context sending the Intent.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String notificationAction = intent.getAction();
            // Check if the cache map item was succesfully updated.
            if ( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.SAVED".equals( notificationAction ) ) {
                String key = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.KEY" );
                if ( key != null && key.length() > 0 ) {
                     String toPath = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.PATH" );
                     // Start playback if requested.
                     if ( intent.getBooleanExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY", false ) ) {
                          PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.velvino.lgumonaltumahina.extra.AUTOPLAY_INTENT" );
                          if ( autoPlayIntent != null ) {
                               try {
                                   autoPlayIntent.send();
                               } catch ( PendingIntent.CanceledException exception ) {
                               }
                          }
                     }
                     // The pending set guards the decrement, so a download already removed by
                     // FileDownloaderReceiver does not lower the foreground count twice.
                     if ( isPendingDownload( key ) ) {
                          // Remove from the downloads in progress.
                          removePendingDownload( key );
                          broadcastDownloaded( key, toPath );
                          decrementForegroundCount();
                     } else {
                         broadcastDownloaded( key, toPath );
                     }
                }
            }
            // Check if mapping update was cancelled.
            if ( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.CANCELLED".equals( notificationAction ) ) {
                 String key = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.KEY" );
                 if ( key != null && key.length() > 0 ) {
                      if ( isPendingDownload( key ) ) {
                           // Remove from the downloads in progress.
                           removePendingDownload( key );
                           decrementForegroundCount();
                      }
                 }
            }
            // Check if the update encountered an error.
            if ( "com.velvino.lgumonaltumahina.AudioCacheUpdater.broadcast.ERROR".equals( notificationAction ) ) {
                 String key = intent.getStringExtra( "com.velvino.lgumonaltumahina.extra.KEY" );
                 if ( key != null && key.length() > 0 ) {
                      if ( isPendingDownload( key ) ) {
                           // Remove from the downloads in progress.
                           removePendingDownload( key );
                           decrementForegroundCount();
                      }
                 }
            }
        }
    }
}
