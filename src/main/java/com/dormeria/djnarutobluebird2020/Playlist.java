package com.dormeria.djnarutobluebird2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata that the PlaylistManagers copy into an expanded
 * playlist, and its tracks. It is stored as JSON in the app's own files.
 */
public class Playlist {
    public String id;
    public String name;
    // Each manager version copies its own set of metadata fields, so all of them are kept.
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    public String creator;
    public String location;
    public String info;
    public String image;
    public String folder;
    public String format;
    public String genre;
    public List<Track> tracks = new ArrayList<>();

    public Playlist() {
    }

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** One entry of the four string arrays that a playlist is expanded from. */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put drops a null value, so optString(key, null) reads it back as null.
        json.put("id", id).put("name", name).put("description", description)
                .put("category", category).put("author", author).put("imageUrl", imageUrl)
                .put("creator", creator).put("location", location).put("info", info)
                .put("image", image).put("folder", folder).put("format", format).put("genre", genre);
        JSONArray list = new JSONArray();
        for (Track t : tracks) {
            list.put(new JSONObject().put("file", t.file).put("title", t.title)
                    .put("description", t.description).put("type", t.type));
        }
        return json.put("tracks", list);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist pl = new Playlist(json.optString("id", null), json.optString("name", null));
        pl.description = json.optString("description", null);
        pl.category = json.optString("category", null);
        pl.author = json.optString("author", null);
        pl.imageUrl = json.optString("imageUrl", null);
        pl.creator = json.optString("creator", null);
        pl.location = json.optString("location", null);
        pl.info = json.optString("info", null);
        pl.image = json.optString("image", null);
        pl.folder = json.optString("folder", null);
        pl.format = json.optString("format", null);
        pl.genre = json.optString("genre", null);
        JSONArray list = json.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            Track track = new Track();
            track.file = t.optString("file", null);
            track.title = t.optString("title", null);
            track.description = t.optString("description", null);
            track.type = t.optString("type", null);
            pl.tracks.add(track);
        }
        return pl;
    }

    private enum Stage { PENDING, RUNNING, DONE }

    /**
     * Loads a playlist file from the app's storage, or saves one there. The managers cancel it
     * from the main thread while it works on their worker thread, hence the volatile fields.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean failed;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read; content that is no playlist marks the load failed.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            stage = Stage.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                stage = Stage.DONE;
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            stage = Stage.RUNNING;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                stage = Stage.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /**
     * Builds a new playlist with the given id and name, the metadata fields that the caller
     * copies into it, and one track per entry of the four arrays.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            stage = Stage.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                tracks.add(track);
            }
            stage = Stage.DONE;
            return this;
        }

        /** A copy, so the new playlist keeps no expander state. */
        public Playlist toPlaylist() {
            try {
                return fromJson(toJson());
            } catch (JSONException e) {
                return null;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }
}
