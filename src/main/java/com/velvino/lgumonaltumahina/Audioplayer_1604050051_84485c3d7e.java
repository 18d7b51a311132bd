/*
 * Player screen that shows track info on a tap, like Audioplayer_1604049707_3d1b2d104e but with
 * its own handler classes, and with the track's location in place of its description. onTrackClick
 * downloads the tapped track through a TrackListenerAdapter bound to the item. onTrackDownloaded
 * passes the result to deliverTrackInfo, which chooses which handler runs on the main thread.
 */
package com.velvino.lgumonaltumahina;

import android.content.Intent;

public class Audioplayer_1604050051_84485c3d7e extends AudioplayerActivity {
    // Set by the track info callbacks, TrackListenerAdapter to TrackInfoFailureNotifier.
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * Marks whether the info dialog has been shown.
     */
    boolean infoDialogShown;
    /**
     * Last track download error; clearDownloadError resets it to null.
     */
    String lastTrackError;

    public Audioplayer_1604050051_84485c3d7e() {
        // getActionPrefix supplies this manager's action and broadcast name prefix.
        super(Audioplayer_1604050051_84485c3d7e_PlaylistManager.class, Audioplayer_1604050051_84485c3d7e_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604050051_84485c3d7e_files, R.array.audioplayer_1604050051_84485c3d7e_titles,
                R.array.audioplayer_1604050051_84485c3d7e_descriptions, R.array.audioplayer_1604050051_84485c3d7e_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1604050051_84485c3d7e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604050051_84485c3d7e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604050051_84485c3d7e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        requestTrackInfo(item, new TrackListenerAdapter(this, item));
    }

    static void onTrackDownloaded(Audioplayer_1604050051_84485c3d7e activity, AudioItem item, DownloadResult result) {
        // The order is failure, then fallback, then tags, the order in which deliverTrackInfo
        // takes them.
        activity.deliverTrackInfo(result, new TrackInfoFailureNotifier(activity),
                new TrackInfoApplier(activity, item), new TrackInfoResultHandler(activity, item));
    }

    // The info dialog shows the title above one line per non-empty value.
    static void fillInfoDialog(Audioplayer_1604050051_84485c3d7e activity) {
        activity.dialogTitle = activity.infoTitle;
        // infoLocation ends the text, so an item with a location shows it as the last line.
        activity.dialogText = lines(activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoLocation);
    }

    // Clears the download error that the download callback stored.
    static void clearDownloadError(Audioplayer_1604050051_84485c3d7e activity) {
        activity.lastTrackError = null;
    }
}
