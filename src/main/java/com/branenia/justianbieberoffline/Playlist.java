/*
 * A playlist's tracks are four parallel string lists: the entries at one index in files, titles,
 * descriptions and trackTypes describe one track. PlaylistStore saves and loads them as one JSON
 * object in an internal file. PlaylistExpander builds a longer playlist by appending to copies.
 * Lists pass between Playlist, PlaylistStore and PlaylistExpander by reference, so a change to one
 * list shows in every holder of it.
 */
package com.branenia.justianbieberoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id, its name and the parallel lists of its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    public Playlist(String id, String name) {
        this(id, name, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Makes the playlist that the store loaded. The context and the flags are not used here.
     */
    public Playlist(PlaylistStore store, Context context, byte flags) {
        // The store's lists are taken as they are, so the new playlist and the store share them.
        this(store.id, store.name, store.files, store.titles, store.descriptions, store.trackTypes);
    }

    private Playlist(String id, String name, List<String> files, List<String> titles, List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Writes a playlist, with the time of saving, to the app's internal file of a name, and reads
     * it back.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING,
            RUNNING,
            FAILED,
            CANCELLED,
            FINISHED
        }

        /**
         * Volatile so that a state set on another thread, CANCELLED in particular, is seen by save
         * and load.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long savedAtMillis;
        String id;
        String name;
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            // The store holds the playlist's own lists, so a save writes whatever they contain at
            // that moment.
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void save(Context context, String fileName) throws IOException {
            // Every step goes through moveTo, so a store cancelled meanwhile stays CANCELLED. If
            // this method throws, the state stays RUNNING.
            moveTo(StoreState.RUNNING);
            final JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                // The current time goes into the file, but this object's savedAtMillis is left as
                // it was; only load sets it.
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("files", new JSONArray(files));
                json.put("titles", new JSONArray(titles));
                json.put("descriptions", new JSONArray(descriptions));
                json.put("trackTypes", new JSONArray(trackTypes));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // The whole JSON text is written as UTF-8 in one call, matching the UTF-8 decoding
                // in load.
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveTo(StoreState.FINISHED);
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read; content that can't be parsed leaves
         * the state FAILED instead
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(StoreState.RUNNING);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file after the state has
            // already become RUNNING.
            final InputStream in = context.openFileInput(fileName);
            try {
                final byte[] buffer = new byte[4096];
                int count;
                // The whole file is buffered in memory before parsing.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // A missing key or a wrong type throws JSONException. Fields assigned before it
                // keep their new values, later fields keep their old ones, and the state becomes
                // FAILED without an exception.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id = json.getString("id");
                name = json.getString("name");
                savedAtMillis = json.getLong("savedAtMillis");
                files = list(json.getJSONArray("files"));
                titles = list(json.getJSONArray("titles"));
                descriptions = list(json.getJSONArray("descriptions"));
                trackTypes = list(json.getJSONArray("trackTypes"));
                moveTo(StoreState.FINISHED);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
            }
        }

        /**
         * Moves to the given state unless the manager has cancelled the store.
         */
        private synchronized void moveTo(StoreState next) {
            // Once the public field holds CANCELLED, every later moveTo leaves it; no method of
            // the store itself sets that value.
            if (state != StoreState.CANCELLED) state = next;
        }

        private static List<String> list(JSONArray array) throws JSONException {
            final List<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;
        }
    }

    /**
     * Appends tracks to a playlist's lists, which the manager seeds through the fields, and builds
     * the expanded playlist.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends the entries to copies of the seeded lists, so the seeding playlist stays as it
         * was.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander appends nothing and returns itself unchanged.
            if (state == ExpanderState.CANCELLED) return this;
            state = ExpanderState.RUNNING;
            // The lists stay parallel only if the four arrays have equal lengths; nothing here
            // checks that.
            this.files = appended(this.files, files);
            this.titles = appended(this.titles, titles);
            this.descriptions = appended(this.descriptions, descriptions);
            this.trackTypes = appended(this.trackTypes, trackTypes);
            // Holds the same lock as cancel, so a cancel that arrived while appending is not
            // overwritten by FINISHED.
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) state = ExpanderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // The playlist receives the current lists; a later expand assigns new lists to the
            // fields, so a built playlist does not change afterwards.
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static List<String> appended(List<String> seed, String[] entries) {
            // Copying the seed first means a list shared with another playlist is never modified.
            final List<String> result = new ArrayList<>(seed);
            result.addAll(Arrays.asList(entries));
            return result;
        }
    }
}
