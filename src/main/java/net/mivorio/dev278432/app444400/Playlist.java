/*
 * Immutable track list with a mutable cursor and modes. The track order is fixed at construction,
 * while currentIndex, shuffle and repeat decide how advance() and previous() move through it.
 * PlaylistBuilder gathers tracks from resource arrays and expands remote .m3u/.pls entries over
 * HTTP, then copies its header fields into a Playlist. PlaylistLoader writes the list, its modes
 * and the cursor to a private JSON file and reads them back. Builder and loader both carry a
 * volatile state that another thread can set to CANCELLED, which the running loop checks between
 * tracks.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with the current track and the shuffle and repeat modes. Built from
 * the station's resource arrays by a PlaylistBuilder, or read from the saved playlist file by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * One generator shared by all playlists, used only for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * The id is the class name of the station screen; the folder holds its asset tracks
     * ("RadioNNN/radio_playlist_444400_278432_NNN").
     */
    public String id, name, folder, description, author, category, artwork, link;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to draw the play or pause sign on the current row.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so other values may be
     * stored and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // The list is copied and wrapped, so later changes to the caller's list do not reach the
        // playlist, and the playlist cannot change its own tracks.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return items.get(i);
    }

    public String getUri(int i) {
        return items.get(i).uri;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check. Callers should test isValidIndex first or pass -1 for no track.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * -1 never counts as current, even when currentIndex is -1.
     */
    public boolean isCurrentIndex(int i) {
        return i == currentIndex && i != -1;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * Matches by AudioItem.isSameAs, not by reference. The first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive comparison of the whole URI. -1 when no track has it.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back one track, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // From index 0, and also from -1 (no track), this wraps to the last track. With 4
            // tracks: 0 goes to 3, 2 goes to 1.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next track: a random other one when shuffling. The end of a track repeats it
     * with ONE_TRACK; past the last track the list starts again, except at the end of the last
     * track with repeat OFF, which leaves no current track (-1).
     */
    public void advance(AdvanceMode mode) {
        // The cases are tried in order, so ONE_TRACK beats shuffle, and shuffle beats the
        // sequential rules.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // A shuffle of a single track is skipped by the size check above and falls through to
            // the sequential rules.
            boolean hasCurrent = isValidIndex(currentIndex);
            // With a current track, one fewer choice is drawn so the current one can be skipped.
            // Example: 5 tracks, current 2, nextInt(4) gives 0 to 3.
            int next = random.nextInt(hasCurrent ? items.size() - 1 : items.size());
            // Values at or above the current index shift up by one. In the example, 2 becomes 3
            // and 3 becomes 4, so the result is one of 0, 1, 3 or 4 and never 2.
            currentIndex = hasCurrent && next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < items.size()) {
            // Also covers currentIndex -1, which moves to the first track.
            currentIndex++;
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // A manual next always wraps. An automatic one wraps only with ALL_TRACKS. With 3
            // tracks at index 2: MANUAL gives 0, AUTOMATIC with OFF gives -1.
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Same playlist: same id and folder (the tracks may have been reloaded or expanded since).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Null-safe on both fields. Two playlists with null id and null folder count as the same.
        return other != null && equal(id, other.id) && equal(folder, other.folder);
    }

    /**
     * Whether the station's playlist has entries that are remote playlists, which its
     * PlaylistManager expands (and saves); otherwise the station builds it from the arrays at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Reads only the types array. filesRes is not read.
        for (String type : context.getResources().getStringArray(typesRes)) {
            // A single PLAYLIST-type entry is enough.
            if (AudioItem.MediaType.fromString(type) == AudioItem.MediaType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare: the stations call it before they compare playlists.
     */
    public static void prepare() {
    }

    /**
     * Null-safe string equality: two nulls are equal.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Collects a playlist's header fields and tracks. The PlaylistManagers keep the builder of an
     * expansion in a field, so that they can cancel it from the main thread.
     */
    public static class PlaylistBuilder {
        public String id, name, folder, description, author, category, artwork, link;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Shared by all addTracks calls, so repeated calls append rather than replace.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from the main thread is seen by the loop running on a worker
         * thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept, so every field stays at its default until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays must line up by index, as addTracks requires.
         */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per entry; an entry of type "playlist" is a remote .m3u or .pls whose
         * entries are added as live streams (none if it can't be read).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING. A builder cancelled before this call stays CANCELLED
            // and adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Every array is read at index i, so titles, descriptions and types must have at least
            // files.length entries. Otherwise ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromString(types[i]);
                if (type == AudioItem.MediaType.PLAYLIST) {
                    // Blocks on the network for each playlist entry. All tracks from one entry
                    // share that entry's title and description.
                    for (String uri : fetchEntries(files[i])) {
                        if (isCancelled()) {
                            break;
                        }
                        items.add(new AudioItem(uri, titles[i], descriptions[i], AudioItem.MediaType.STREAM));
                    }
                } else {
                    // Any other type keeps its own URI and type unchanged.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Only a RUNNING builder becomes FINISHED. A cancel during the loop stays CANCELLED,
            // and a second addTracks on a FINISHED builder leaves it FINISHED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Build may be called in any state. A cancelled builder yields the tracks gathered so far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * The stream URLs of a .m3u ("http..." lines) or .pls ("FileN=http...") file.
         */
        private static List<String> fetchEntries(String url) {
            // Any IOException leaves this empty, so an unreadable remote playlist adds no tracks.
            List<String> entries = new ArrayList<>();
            try {
                HttpURLConnection connection = HttpDownloader.connect(url, null, null, 30000, 60000);
                if (connection != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                                line = line.substring(line.indexOf('=') + 1).trim();
                            }
                            // Other lines, such as "#EXTM3U", "[playlist]" or "NumberOfEntries=2",
                            // are dropped because they do not start with a web scheme.
                            if (line.startsWith("http://") || line.startsWith("https://")) {
                                entries.add(line);
                            }
                        }
                        reader.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     * The PlaylistManagers set state to CANCELLED from the main thread to stop a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written from the main thread is seen by a load running
         * elsewhere.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Set by the constructor for saving, or by a load that completed. Stays as it was when
         * load is cancelled or fails.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file; FileNotFoundException when there is none.
         */
        public void load(Context context, String fileName) throws IOException {
            // Like the builder, only PENDING moves to RUNNING. A loader cancelled beforehand stays
            // CANCELLED until the item loop sees it.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is in memory before parsing. A truncated or non-JSON file raises
                // JSONException here.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Returning on cancel leaves state CANCELLED and playlist unchanged.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required. An unknown type name throws
                    // IllegalArgumentException, which the catch below turns into an IOException.
                    // Missing title and description come back as "".
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"), AudioItem.MediaType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                // optString with a null fallback keeps absent header fields null. Together with
                // save, where JSONObject.put drops null values, a null id or folder survives the
                // round trip for isSamePlaylist.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.link = json.optString("link", null);
                // These keys are required. A missing key throws JSONException, and an unknown mode
                // name throws IllegalArgumentException, so both end in FAILED.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored without checking it against the number of items.
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = p;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Parse errors become IOException so that callers handle one exception type, and
                // state is FAILED before the throw.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by load, or the one given to the constructor.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Always set to RUNNING, even if the state was CANCELLED, so a save ignores an earlier
            // cancel. Requires a playlist from the constructor or a prior load.
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null item fields are dropped by put, so after a load, a null artist, album,
                    // year, title or description reads back as "".
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Taken before writing, so it records when this save began.
                timestamp = System.currentTimeMillis();
                // Every key that load requires is written here, so a file from save loads back
                // into the same fields and cursor.
                JSONObject json = new JSONObject().put("version", 1).put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("link", playlist.link)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE overwrites any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
