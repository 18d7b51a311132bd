package com.velvino.lgumonaltumahina;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

// The tags of an audio file.
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * "" for an absent tag; null when the file has none of the three. A file the retriever can't
     * read throws its exception.
     */
    static TrackInfo read(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            TrackInfo info = new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            return info.artist.isEmpty() && info.album.isEmpty() && info.genre.isEmpty() ? null : info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
