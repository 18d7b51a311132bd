/*
 * Activity that ties the shared player screen to its own playlist manager and resource arrays, and
 * turns a track tap into an info dialog. A tap starts requestTrackInfo with a callback holding the
 * tapped item. Its result comes back through onTrackDownloaded, which hands deliverTrackInfo a
 * failure runnable, a fallback runnable and an info callback. The info fields are state shared
 * with those handlers: they write them, then fillInfoDialog copies them into the dialog title and
 * text.
 */
package com.velvino.lgumonaltumahina;

import android.content.Intent;

public class Audioplayer_1604056672_c8f107a213 extends AudioplayerActivity {
    // Set by the track info callbacks, Audioplayer_1604056672_c8f107a213_DownloadCallback to Audioplayer_1604056672_c8f107a213_InfoFailure.
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * Set to true by the info callback and the fallback, after the dialog text has been filled.
     */
    boolean infoDialogShown;
    /**
     * Holds the message from the download callback for an invalid URL or a failed fetch. It is
     * reset to null when the info callback or the fallback runs.
     */
    String downloadError;

    public Audioplayer_1604056672_c8f107a213() {
        // The manager class and its action prefix come first, then the string-array ids for files,
        // titles, descriptions and track types.
        super(Audioplayer_1604056672_c8f107a213_PlaylistManager.class, Audioplayer_1604056672_c8f107a213_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604056672_c8f107a213_files, R.array.audioplayer_1604056672_c8f107a213_titles,
                R.array.audioplayer_1604056672_c8f107a213_descriptions, R.array.audioplayer_1604056672_c8f107a213_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1604056672_c8f107a213_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager's static getter takes no activity, so the current playlist is kept by the
        // manager and not by this activity.
        return Audioplayer_1604056672_c8f107a213_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604056672_c8f107a213_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        // A new callback is built for each tap, so each result carries the item that was tapped.
        requestTrackInfo(item, new Audioplayer_1604056672_c8f107a213_DownloadCallback(this, item));
    }

    static void onTrackDownloaded(Audioplayer_1604056672_c8f107a213 activity, AudioItem item, DownloadResult result) {
        // Only the fallback and the info callback need the item, for its title and location.
        activity.deliverTrackInfo(result, new Audioplayer_1604056672_c8f107a213_InfoFailure(activity),
                new Audioplayer_1604056672_c8f107a213_InfoFallback(activity, item), new Audioplayer_1604056672_c8f107a213_InfoCallback(activity, item));
    }

    // The info dialog shows the title above one line per non-empty value.
    static void fillInfoDialog(Audioplayer_1604056672_c8f107a213 activity) {
        activity.dialogTitle = activity.infoTitle;
        // Example: after the fallback, artist, album, genre and comment are all "", so only the
        // location line shows under the title.
        activity.dialogText = lines(activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoLocation);
    }

    // Clears the download error that the download callback stored.
    static void clearDownloadError(Audioplayer_1604056672_c8f107a213 activity) {
        activity.downloadError = null;
    }
}
