/*
 * Player screen that shows a track's info when it is tapped. onTrackClick shows the waiting dialog
 * and downloads the track with a callback bound to the item. onTrackDownloaded then hands the
 * result to deliverTrackInfo with three handlers: one for a failed download, one for a file whose
 * tags can't be read, and one for the tags. The fallback and tag handlers set the info fields,
 * call fillInfoDialog and show dialog 2.
 */
package com.velvino.lgumonaltumahina;

import android.content.Intent;

public class Audioplayer_1604049707_3d1b2d104e extends AudioplayerActivity {
    // Set by the track info callbacks, Audioplayer_1604049707_3d1b2d104e_DownloadCallback to Audioplayer_1604049707_3d1b2d104e_InfoFailure.
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * Set to true by the info and fallback handlers just before dialog 2 is shown.
     */
    boolean showingInfo;
    /**
     * Message from the last invalid-URL or failed-download status; clearDownloadError resets it.
     */
    String lastDownloadMessage;

    public Audioplayer_1604049707_3d1b2d104e() {
        super(Audioplayer_1604049707_3d1b2d104e_PlaylistManager.class, Audioplayer_1604049707_3d1b2d104e_PlaylistManager.getPackagePrefix(),
                R.array.audioplayer_1604049707_3d1b2d104e_files, R.array.audioplayer_1604049707_3d1b2d104e_titles,
                R.array.audioplayer_1604049707_3d1b2d104e_descriptions, R.array.audioplayer_1604049707_3d1b2d104e_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1604049707_3d1b2d104e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604049707_3d1b2d104e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604049707_3d1b2d104e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        // The callback carries the item, so onTrackDownloaded gets it together with the result.
        requestTrackInfo(item, new Audioplayer_1604049707_3d1b2d104e_DownloadCallback(this, item));
    }

    static void onTrackDownloaded(Audioplayer_1604049707_3d1b2d104e activity, AudioItem item, DownloadResult result) {
        // Runs on the Downloader's thread; deliverTrackInfo posts the chosen handler to the main
        // thread.
        activity.deliverTrackInfo(result, new Audioplayer_1604049707_3d1b2d104e_InfoFailure(activity),
                new Audioplayer_1604049707_3d1b2d104e_InfoFallback(activity, item), new Audioplayer_1604049707_3d1b2d104e_InfoCallback(activity, item));
    }

    // The info dialog shows the title above one line per non-empty value.
    static void fillInfoDialog(Audioplayer_1604049707_3d1b2d104e activity) {
        activity.dialogTitle = activity.infoTitle;
        // For example, artist "A", album "", a null genre, comment "" and description "D" give the
        // text "A\nD".
        activity.dialogText = lines(activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }

    // Clears the download error that the download callback stored.
    static void clearDownloadError(Audioplayer_1604049707_3d1b2d104e activity) {
        activity.lastDownloadMessage = null;
    }
}
