/*
 * Second player activity built the same way as the first, but with its own manager, prefix getter
 * and resource arrays. A track tap sends a download callback for that item. The download result
 * reaches onTrackDownloaded, which gives deliverTrackInfo three handlers. The track fields are
 * written by those handlers and read by fillInfoDialog, so they must be set before it runs.
 */
package com.velvino.lgumonaltumahina;

import android.content.Intent;

public class Audioplayer_1604057152_dc15a7a6fa extends AudioplayerActivity {
    // Set by the track info callbacks, Audioplayer_1604057152_dc15a7a6fa_DownloadCallback to Audioplayer_1604057152_dc15a7a6fa_InfoFailure.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
    /**
     * Turned on by the info callback and the fallback once the dialog text is ready.
     */
    boolean infoLoaded;
    /**
     * Stores the status text for invalid-URL and failed downloads. clearDownloadError nulls it.
     */
    String errorMessage;

    public Audioplayer_1604057152_dc15a7a6fa() {
        // The base constructor gets the package prefix here, not an action prefix.
        super(Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.class, Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.getPackagePrefix(),
                R.array.audioplayer_1604057152_dc15a7a6fa_files, R.array.audioplayer_1604057152_dc15a7a6fa_titles,
                R.array.audioplayer_1604057152_dc15a7a6fa_descriptions, R.array.audioplayer_1604057152_dc15a7a6fa_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist is held by the manager's static state, so all instances of this activity
        // share it.
        return Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604057152_dc15a7a6fa_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        // The item is captured in the callback so the result is matched to the row that was
        // tapped.
        requestTrackInfo(item, new Audioplayer_1604057152_dc15a7a6fa_DownloadCallback(this, item));
    }

    static void onTrackDownloaded(Audioplayer_1604057152_dc15a7a6fa activity, AudioItem item, DownloadResult result) {
        // Builds fresh handler objects for each result. Each one writes to this same activity.
        activity.deliverTrackInfo(result, new Audioplayer_1604057152_dc15a7a6fa_InfoFailure(activity),
                new Audioplayer_1604057152_dc15a7a6fa_InfoFallback(activity, item), new Audioplayer_1604057152_dc15a7a6fa_InfoCallback(activity, item));
    }

    // The info dialog shows the title above one line per non-empty value.
    static void fillInfoDialog(Audioplayer_1604057152_dc15a7a6fa activity) {
        activity.dialogTitle = activity.trackTitle;
        // Empty values are skipped, so a lookup with no info leaves only trackUrl under the title.
        activity.dialogText = lines(activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackUrl);
    }

    // Clears the download error that the download callback stored.
    static void clearDownloadError(Audioplayer_1604057152_dc15a7a6fa activity) {
        activity.errorMessage = null;
    }
}
