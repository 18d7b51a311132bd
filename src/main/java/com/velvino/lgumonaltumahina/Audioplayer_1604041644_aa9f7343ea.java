/*
 * Player screen that joins AudioplayerActivity to
 * Audioplayer_1604041644_aa9f7343ea_PlaylistManager and this screen's four string arrays. Loading,
 * reading and setting the current playlist all go to the manager's static members. It keeps the
 * base class's empty onTrackClick, so tapping a track does nothing.
 */
package com.velvino.lgumonaltumahina;

import android.content.Intent;

public class Audioplayer_1604041644_aa9f7343ea extends AudioplayerActivity {
    public Audioplayer_1604041644_aa9f7343ea() {
        // getPrefix supplies the prefix that the base class builds its broadcast filter and expand
        // action from.
        super(Audioplayer_1604041644_aa9f7343ea_PlaylistManager.class, Audioplayer_1604041644_aa9f7343ea_PlaylistManager.getPrefix(),
                R.array.audioplayer_1604041644_aa9f7343ea_files, R.array.audioplayer_1604041644_aa9f7343ea_titles,
                R.array.audioplayer_1604041644_aa9f7343ea_descriptions, R.array.audioplayer_1604041644_aa9f7343ea_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1604041644_aa9f7343ea_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604041644_aa9f7343ea_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604041644_aa9f7343ea_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
