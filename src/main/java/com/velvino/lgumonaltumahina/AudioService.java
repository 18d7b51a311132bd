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

    // The expanded playlist, with the added tracks, replaces the one playback uses.
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
