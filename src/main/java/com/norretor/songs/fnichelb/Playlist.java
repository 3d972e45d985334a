/*
 * Holds a playlist's metadata and four track arrays, and offers two ways to get one.
 * PlaylistExpander gathers tracks across expand calls, and build copies its arrays into a new
 * Playlist. PlaylistLoader writes a Playlist to an app-private JSON file with a save timestamp,
 * and parses such a file back. Both helpers keep a volatile state, and once that state is
 * CANCELLED their own end-of-work transitions leave it in place. Entry i of each track array
 * describes the same track; nothing here checks that the four lengths agree.
 */
package com.norretor.songs.fnichelb;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its metadata and four parallel track arrays (file URL, title, description and type
 * of each track).
 */
public class Playlist {
    final String id;
    final String name;
    final String title;
    final String author;
    final String description;
    final String artwork;
    /**
     * The four arrays are stored as the constructor receives them, not copied, so a caller that
     * keeps a reference can still change a Playlist's tracks.
     */
    final String[] trackFiles;
    final String[] trackTitles;
    final String[] trackDescriptions;
    final String[] trackTypes;

    /**
     * Private, so a Playlist comes only from PlaylistExpander.build, which passes clones, or from
     * PlaylistLoader.load, which passes arrays it has just built.
     */
    private Playlist(final String id, final String name, final String title, final String author,
                     final String description, final String artwork, final String[] trackFiles,
                     final String[] trackTitles, final String[] trackDescriptions, final String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.author = author;
        this.description = description;
        this.artwork = artwork;
        this.trackFiles = trackFiles;
        this.trackTitles = trackTitles;
        this.trackDescriptions = trackDescriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Reads one playlist from, or writes it to, an app-private file as JSON.
     */
    static class PlaylistLoader {
        /**
         * load goes LOADING then LOADED or FAILED, and save goes SAVING then SAVED or FAILED. IDLE
         * holds only until the first call. Nothing in this class sets CANCELLED.
         */
        enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Another thread may set CANCELLED while a load or save runs; it is then kept.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * The time the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Given to the constructor for saving, or replaced by a load that parses; with the
         * no-argument constructor it stays null until then.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(final Context context, final String filename) throws IOException {
            // This assignment is unconditional, so a CANCELLED set before the call is replaced.
            // Only a cancel that lands during the load survives, through finish.
            state = LoaderState.LOADING;
            // try-with-resources closes the stream on every path, including the JSON failure
            // handled below.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Copies the whole file into memory in 8192-byte chunks until read returns -1, so
                // the JSON is parsed only from the complete text.
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    bytes.write(buffer, 0, read);
                }
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException, and so does a missing track array
                // later on. Metadata keys may be absent or null and then load as null. The
                // timestamp is assigned before the arrays are read, so a file that fails on an
                // array still updates timestamp while playlist keeps its previous value.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(string(json, "id"), string(json, "name"), string(json, "title"),
                        string(json, "author"), string(json, "description"), string(json, "artwork"),
                        strings(json, "trackFiles"), strings(json, "trackTitles"),
                        strings(json, "trackDescriptions"), strings(json, "trackTypes"));
                // Going through finish keeps a CANCELLED set during the load; playlist and
                // timestamp are still replaced in that case.
                finish(LoaderState.LOADED);
            } catch (final JSONException e) {
                finish(LoaderState.FAILED);
                // A malformed or incomplete file reaches callers as an IOException. A
                // FileNotFoundException from openFileInput is an IOException and is rethrown
                // unchanged by the next handler.
                throw new IOException("Not a playlist: " + filename, e);
            } catch (final IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Returns the playlist from the constructor or from the last load that parsed, or null if
         * neither has happened.
         */
        Playlist getPlaylist(final Context context) {
            return playlist;
        }

        void save(final Context context, final String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE truncates an existing file of this name as soon as the stream opens,
            // before any JSON is built.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // One instant goes into the file and, after the write, into timestamp, so the two
                // agree.
                final long now = System.currentTimeMillis();
                // JSONObject.put with a null value stores no key, so a null metadata field is left
                // out of the file. string() reads an absent key back as null.
                final JSONObject json = new JSONObject()
                        .put("timestamp", now)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("trackFiles", array(playlist.trackFiles))
                        .put("trackTitles", array(playlist.trackTitles))
                        .put("trackDescriptions", array(playlist.trackDescriptions))
                        .put("trackTypes", array(playlist.trackTypes));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // timestamp changes only after the bytes are written, so a failed write leaves the
                // previous value.
                timestamp = now;
                finish(LoaderState.SAVED);
            } catch (final JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write the playlist to " + filename, e);
            } catch (final IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Every terminal transition goes through here, so LOADED, SAVED or FAILED never overwrite
         * a CANCELLED set by another thread.
         */
        private void finish(final LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * isNull is true both for a missing key and for an explicit JSON null, so either one reads
         * back as Java null. Any other value goes through getString.
         */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Unlike string(), this throws on a missing key because getJSONArray requires it. A null
         * element stays null at its index, so the entry keeps its place next to the other arrays.
         */
        private static String[] strings(final JSONObject json, final String key) throws JSONException {
            final JSONArray array = json.getJSONArray(key);
            final String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }

        /**
         * Writes JSONObject.NULL for a null entry so it keeps its position. For example, a null
         * title at index 2 is still at index 2 after a save and a load.
         */
        private static JSONArray array(final String[] values) {
            final JSONArray array = new JSONArray();
            for (final String value : values) {
                array.put(value == null ? JSONObject.NULL : value);
            }
            return array;
        }
    }

    /**
     * Builds a playlist: the metadata fields are set directly, and each expand call appends its
     * tracks to the four track arrays.
     */
    static class PlaylistExpander {
        /**
         * PENDING until the first expand, RUNNING while an expand appends, DONE after it. Once
         * CANCELLED is set, later expand calls append nothing.
         */
        private enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        final String id;
        final String name;
        /**
         * These four metadata fields are package-visible and have no setters; callers assign them
         * directly before build.
         */
        String title;
        String author;
        String description;
        String artwork;
        /**
         * The arrays start empty, so the first expand appends onto a zero-length head.
         */
        String[] trackFiles = new String[0];
        String[] trackTitles = new String[0];
        String[] trackDescriptions = new String[0];
        String[] trackTypes = new String[0];
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends each argument to its matching track array and returns this, so calls can be
         * chained. For example, two stored files plus three given files make five. A null argument
         * leaves its array unchanged, and nothing checks that the four arguments have equal
         * lengths.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                final String[] types) {
            // A cancel before the call skips the appends entirely. A cancel during them lets the
            // appends finish, and the second check then keeps CANCELLED instead of DONE.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.RUNNING;
                trackFiles = append(trackFiles, files);
                trackTitles = append(trackTitles, titles);
                trackDescriptions = append(trackDescriptions, descriptions);
                trackTypes = append(trackTypes, types);
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        /**
         * Cloning means later expand calls, or direct writes to this expander's package-visible
         * arrays, do not reach the built Playlist. Each call returns a separate snapshot.
         */
        Playlist build() {
            return new Playlist(id, name, title, author, description, artwork, trackFiles.clone(),
                    trackTitles.clone(), trackDescriptions.clone(), trackTypes.clone());
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        /**
         * Never returns null. A null head gives a clone of tail, or an empty array when tail is
         * also null. A null tail returns head itself. Otherwise the result is a new array of
         * head.length + tail.length; for example, head [a, b] and tail [c] give [a, b, c].
         */
        private static String[] append(final String[] head, final String[] tail) {
            if (head == null) {
                return tail == null ? new String[0] : tail.clone();
            }
            if (tail == null) {
                return head;
            }
            final String[] result = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, result, head.length, tail.length);
            return result;
        }
    }
}
