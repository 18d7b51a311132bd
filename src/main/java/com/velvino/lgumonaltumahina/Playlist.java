package com.velvino.lgumonaltumahina;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its id and name, the values an expand carries over, and its tracks.
 */
public class Playlist {
    final String id;
    String name;
    String author;
    String artwork;
    String description;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, an app private file as JSON. The managers keep it
     * in a volatile field and set its state to CANCELLED from the main thread.
     */
    static class PlaylistFile {
        enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        volatile FileState state = FileState.IDLE;
        // Last-modified time of the file that was loaded.
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that can't be parsed
         * leaves the state ERROR; a cancel during the read leaves it CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.LOADING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(fileName)) {
                timestamp = context.getFileStreamPath(fileName).lastModified();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            }
            try {
                Playlist parsed = fromJson(new JSONObject(content.toString("UTF-8")));
                if (state != FileState.CANCELLED) {
                    playlist = parsed;
                    state = FileState.LOADED;
                }
            } catch (JSONException e) {
                if (state != FileState.CANCELLED) {
                    state = FileState.ERROR;
                }
            }
        }

        // The playlist that load parsed, or the one given to save.
        Playlist read(Context context) {
            return playlist;
        }

        void save(Context context, String fileName) throws IOException {
            state = FileState.SAVING;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = FileState.SAVED;
            } catch (IOException | JSONException e) {
                state = FileState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasError() {
            return state == FileState.ERROR;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("location", item.location)
                        .put("type", item.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("author", playlist.author)
                    .put("artwork", playlist.artwork)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
            playlist.author = string(json, "author");
            playlist.artwork = string(json, "artwork");
            playlist.description = string(json, "description");
            playlist.category = string(json, "category");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(string(track, "title"),
                        string(track, "description"), string(track, "location"),
                        string(track, "type")));
            }
            return playlist;
        }

        // put leaves a null value out, so a missing key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from string-array resources. Pending when made, running during addTracks;
     * cancel, from any thread, stops addTracks adding.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;
        private final String id;
        private final String name;
        String author;
        String artwork;
        String description;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per entry of files; title, description and type come from the same index of
         * the other arrays, "" where one is shorter.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(types, i)));
            }
            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // A cancel is never overwritten by the worker thread's own state changes.
        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }
}
