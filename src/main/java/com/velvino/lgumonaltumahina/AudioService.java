package com.velvino.lgumonaltumahina;

/**
 * Keeps the playlist that playback would use. The PlaylistManagers call in from their worker
 * threads, hence the synchronized methods.
 */
public class AudioService {
    static Playlist playlist;

    // A loaded playlist becomes the one playback uses.
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // The playlist is handed over as it was before expanding; that copy is out of date now.
    static synchronized void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}
