/*
 * Models a playlist and the two ways one is produced. PlaylistFile saves and loads it as a single
 * JSON line in private storage, and PlaylistExpander builds a new one from parallel arrays. Both
 * carry a volatile state that another thread may set to CANCELLED while work runs, and each checks
 * or keeps that state rather than stopping at once. Finished results are handed out as plain
 * Playlist copies through the private copy constructor.
 */
package com.velnefen.songs.zahrahits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, an extra value, where its tracks come from, and its entries.
 */
public class Playlist {
    /**
     * One track: its file, title, description and track type.
     */
    public static final class Entry {
        /**
         * Final fields make an Entry unchangeable, so copies of a playlist can share Entry
         * objects.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Entry(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String extra;
    public String sourceDir;
    public String titleSource;
    public String fileSource;
    public String typeSource;
    public final List<Entry> entries = new ArrayList<>();

    private Playlist(String id, String extra) {
        this.id = id;
        this.extra = extra;
    }

    /**
     * A copy of source: the same id, extra, sources and entries.
     */
    private Playlist(Playlist source) {
        this(source.id, source.extra);
        sourceDir = source.sourceDir;
        titleSource = source.titleSource;
        fileSource = source.fileSource;
        typeSource = source.typeSource;
        // The list is new but holds the same Entry objects, so changing one copy's list leaves the
        // other's alone.
        entries.addAll(source.entries);
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist must have been set by load or by the PlaylistFile(Playlist) constructor;
        // otherwise the copy throws NullPointerException.
        this(file.playlist);
    }

    /**
     * The saved form of a playlist: one line of JSON in an app's private file, with the time it
     * was saved.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may mark it CANCELLED while save or load runs.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch, set by a save or a load that gets through every write or
         * parse.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * False once the file has been cancelled: the manager then discards what was loaded.
         */
        public boolean isValid() {
            return state != FileState.CANCELLED;
        }

        /**
         * Marks the file FAILED and gives e as an IOException.
         */
        private IOException failed(Exception e) {
            state = FileState.FAILED;
            // An IOException is returned as itself, keeping subclasses such as
            // FileNotFoundException. A JSONException is wrapped.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Entry entry : playlist.entries) {
                    tracks.put(new JSONObject().put("file", entry.file).put("title", entry.title)
                            .put("description", entry.description).put("type", entry.type));
                }
                long now = System.currentTimeMillis();
                // org.json drops a key whose value is null, so null fields are left out and load's
                // optString defaults bring them back as null. No newline follows, and the record
                // is the one line load reads.
                out.write(new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("extra", playlist.extra).put("sourceDir", playlist.sourceDir)
                        .put("titleSource", playlist.titleSource).put("fileSource", playlist.fileSource)
                        .put("typeSource", playlist.typeSource).put("entries", tracks)
                        .toString().getBytes("UTF-8"));
                timestamp = now;
                state = FileState.FINISHED;
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }

        /**
         * FileNotFoundException when there is no such file; IOException, with the state FAILED,
         * when it can't be read or parsed. A cancel during the load is kept in the state.
         */
        public void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                // An empty file gives null from readLine, which valueOf turns into the text null.
                // That is not a JSON object, so the load fails.
                JSONObject json = new JSONObject(String.valueOf(in.readLine()));
                // id, entries and timestamp are required and throw JSONException when missing.
                // Every other field defaults to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("extra", null));
                loaded.sourceDir = json.optString("sourceDir", null);
                loaded.titleSource = json.optString("titleSource", null);
                loaded.fileSource = json.optString("fileSource", null);
                loaded.typeSource = json.optString("typeSource", null);
                JSONArray tracks = json.getJSONArray("entries");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.entries.add(new Entry(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // The timestamp and the playlist are set only after every entry has parsed, so a
                // failed load keeps the earlier ones.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // Only RUNNING becomes FINISHED, so a CANCELLED set by another thread during the
                // read stays.
                if (state == FileState.RUNNING) {
                    state = FileState.FINISHED;
                }
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and extra from the entries it is handed.
     */
    public static class PlaylistExpander extends Playlist {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Kept apart from state because build overwrites state with RUNNING. The flag keeps a
         * cancel made before build.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String extra) {
            super(id, extra);
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so a second call replaces the entries rather than adding to them. The
            // files array sets the count, so the other arrays need at least as many items; any
            // extra items are ignored.
            entries.clear();
            for (int i = 0; i < files.length; i++) {
                entries.add(new Entry(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build() {
            state = ExpanderState.RUNNING;
            // The result is a plain Playlist copy, so later changes to this expander do not reach
            // it.
            Playlist playlist = new Playlist(this);
            // A cancel made during the copy still yields CANCELLED and null.
            state = cancelled ? ExpanderState.CANCELLED : ExpanderState.FINISHED;
            return cancelled ? null : playlist;
        }
    }
}
