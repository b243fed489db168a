/*
 * Holds an ordered list of tracks, a current index and shuffle and repeat modes, and applies the
 * movement rules (next, previous, shuffle) and comparisons between lists. Builder turns a screen's
 * parallel resource arrays into tracks, reading M3U files for entries typed as playlists, and
 * keeps a state that cancel can change mid-read; build then copies its fields into a new Playlist.
 * PlaylistStore writes a Playlist as JSON to app-private files and reads it back, rebuilding each
 * track and correcting the saved index. Expanding an asset-held M3U file reads the static context
 * that Builder(Context) stores, so that constructor has to run first.
 */
package com.taltezo.songs.famsdev;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, in play order, with the current index and the play modes.
 * The same instance is shared by the screen and AudioService.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadType { AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC is the advance at the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The words of the screens' track types arrays. */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /** Set by Builder(Context): expand reads playlist entries held in the app's assets with it. */
    private static Context appContext;

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String creator;
    public String link;
    /** The asset folder of the tracks: the directory part of the id ("Audio482896/playlist_..."). */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayState playbackState = AudioService.PlayState.Stopped;
    /** When the tracks were expanded from the resources (epoch ms). */
    long timestamp;
    /**
     * The tracks in play order; shuffle reorders this list itself, so indexes always refer to the
     * current order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex ignores out-of-range values, so it never moves to
     * an invalid index.
     */
    private int currentIndex = -1;

    private Playlist(String id) {
        this.id = id;
        this.folder = folderOf(id);
    }

    /**
     * Everything before the last slash; null, an id without a slash, or one whose only slash is
     * first gives "", e.g. "a/b/list.m3u" gives "a/b".
     */
    private static String folderOf(String id) {
        return id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    /**
     * Any word other than the three known ones, null included, falls back to ASSET.
     */
    static AudioItem.TrackType parseType(String word) {
        if (TYPE_PLAYLIST.equals(word))
            return AudioItem.TrackType.PLAYLIST;
        if (TYPE_STREAM.equals(word))
            return AudioItem.TrackType.LIVE_STREAM;
        if (TYPE_REMOTE.equals(word))
            return AudioItem.TrackType.REMOTE;
        return AudioItem.TrackType.ASSET;
    }

    /** True when a track of the arrays is a playlist entry that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only indexes present in both arrays are checked, and only the type word decides the
        // answer.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /** Called before playlists are compared; nothing needs checking for these playlists. */
    public static void verify() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays as it was.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The validity check means -1 never counts as current, even though currentIndex holds it
        // for an empty list.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Matches with AudioItem.isSameAs and returns the first match, so with duplicate tracks the
     * earliest index wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * Matches on the exact uri string and returns the first match or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Same playlist: same id and the same tracks, in any order. */
    public boolean isSamePlaylist(Playlist other) {
        // Sizes must match, then every track here must occur somewhere in other; order is ignored,
        // as hasSameOrder is the positional check.
        if (other == null || id == null || !id.equals(other.id) || other.size() != size())
            return false;
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1)
                return false;
        }
        return true;
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * Compares position by position with isSameAs; unlike isSamePlaylist it does not look at the
     * ids.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** New random play order; the current track moves to the front and stays current. */
    public void shuffle() {
        // The current item is taken before shuffling because its index means nothing once the list
        // is reordered.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is pulled out and put back at index 0, so after a shuffle it is
            // always first; with no current track the shuffled order stays and the index stays -1.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Moves to the next track. At the end of a track (AUTOMATIC) ONE_TRACK repeats it; past the
     * last track ALL_TRACKS starts over (in a new order when shuffling) and OFF stops.
     * Returns false when there is no next track.
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty())
            return false;
        // An automatic advance under ONE_TRACK keeps the index and reports success so the same
        // track plays again; a manual next still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return true;
        // E.g. with 3 tracks and currentIndex 2, index becomes 3, past the end.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // OFF and ONE_TRACK stop here and currentIndex stays on the last track; ONE_TRACK only
            // reaches this on a manual next.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The index is cleared before shuffle so no track is pinned to the front, giving a
                // wholly new order before play restarts at 0.
                currentIndex = -1;
                shuffle();
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Moves to the previous track; before the first one ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // From 0 or -1 this falls through; with ALL_TRACKS and any tracks it wraps, e.g. from
        // index 0 of 4 tracks to 3.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Builds a playlist from a screen's track arrays, expanding the playlist entries among them. */
    public static class Builder {
        /**
         * Values of state, which is volatile so a cancel from another thread is seen by the loops
         * in expand and addEntries.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, ERROR = 3, CANCELLED = 4;

        public String path;
        public String title;
        public String tag;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String creator;
        public String link;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp = System.currentTimeMillis();
        private volatile int state = PENDING;

        /**
         * Only stores the application context in the static field; path and title stay null, so a
         * built playlist gets a null id and an empty folder unless path is set afterwards.
         */
        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves the static context untouched; expanding asset-held lists relies on an earlier
         * Builder(Context).
         */
        public Builder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /** Adds the tracks of the parallel arrays; a playlist entry adds the tracks it lists. */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder is left as it is; any other state, DONE or ERROR from an earlier
            // call included, is reset to RUNNING, so another call appends more tracks.
            if (state == CANCELLED)
                return this;
            state = RUNNING;
            // A null array or arrays of unequal length add nothing, yet the builder still ends
            // DONE, so build gives an empty playlist.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // state is checked on each step so a cancel from another thread, or an ERROR from
                // an earlier entry, stops the remaining tracks.
                for (int i = 0; i < files.length && state == RUNNING; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        // A playlist entry's file names an M3U list, and its description is given
                        // to every track read from it.
                        addEntries(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A list that cannot be read makes build return null, whatever tracks were
                        // collected before it.
                        state = ERROR;
                    }
                }
            }
            timestamp = System.currentTimeMillis();
            // Only a run still RUNNING becomes DONE; ERROR and CANCELLED are kept for build and
            // the state queries.
            if (state == RUNNING)
                state = DONE;
            return this;
        }

        /** Reads an M3U list (an asset of the playlist's folder, or a URL). */
        private void addEntries(String uri, String description) throws IOException {
            InputStream in;
            // http and https entries are opened as URLs; anything else is an asset relative to the
            // folder of path, e.g. path "Audio1/list" and uri "a.m3u" open "Audio1/a.m3u".
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                in = new URL(uri).openStream();
            else {
                String folder = folderOf(path);
                in = appContext.getAssets().open("".equals(folder) ? uri : folder + "/" + uri);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                // state is checked on each line so a cancel stops reading in the middle of a file.
                while ((line = reader.readLine()) != null && state == RUNNING) {
                    line = line.trim();
                    // An #EXTINF line supplies the title of the next entry: the trimmed text after
                    // its first comma, e.g. "#EXTINF:123,Song" gives "Song".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries of a list are typed only by their scheme; a list cannot name a
                        // stream or another list.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        // A pending #EXTINF title is used for one entry only; without one the
                        // entry's own path or URL is its title.
                        items.add(new AudioItem(line, entryTitle != null ? entryTitle : line, description,
                                remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        entryTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the asset or network stream under it, on success
                // or failure.
                reader.close();
            }
        }

        /** The playlist, or null when an entry could not be expanded. */
        public Playlist build() {
            // Only ERROR gives null; a cancelled or never-run builder still builds a playlist of
            // whatever was collected.
            if (state == ERROR)
                return null;
            Playlist playlist = new Playlist(path);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.creator = creator;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // The builder's tracks are copied into the playlist's own list, so a later expand does
            // not change a playlist already built.
            playlist.items.addAll(items);
            // A non-empty playlist starts at its first track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was expanded. */
    public static class PlaylistStore {
        public enum LoaderMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so cancelling from another thread is seen by the read loop.
         */
        public volatile LoaderMode mode = LoaderMode.PENDING;
        /**
         * The expansion time written to the file; taken from the playlist on construction or from
         * the file on read.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        /**
         * The playlist must not be null, since its timestamp is read here and its fields by write.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public void read(Context context, String filename) throws IOException {
            // The whole file is loaded into memory before parsing; a cancel during the copy
            // returns early with mode still CANCELLED and the earlier playlist kept.
            mode = LoaderMode.RUNNING;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read gives -1 at the end of the file, which ends the loop.
                    while ((n = in.read(buffer)) > 0 && mode != LoaderMode.CANCELLED)
                        data.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (mode == LoaderMode.CANCELLED)
                    return;
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                // id, the two modes, timestamp, currentIndex and items are required and throw
                // JSONException when missing; the text fields are optional and come back null when
                // absent.
                Playlist p = new Playlist(json.getString("id"));
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.creator = json.optString("creator", null);
                p.link = json.optString("link", null);
                // valueOf throws IllegalArgumentException for an unknown name, which is reported
                // below as a bad file.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // A saved index out of range, e.g. 5 for a 3-track list, falls back to 0, or -1
                // when there are no tracks.
                p.currentIndex = p.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex")
                        : (p.items.isEmpty() ? -1 : 0);
                playlist = p;
                timestamp = p.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                mode = LoaderMode.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                mode = LoaderMode.ERROR;
                throw e;
            }
            // A cancel that arrives while parsing is kept rather than replaced by DONE.
            if (mode != LoaderMode.CANCELLED)
                mode = LoaderMode.DONE;
        }

        public Playlist toPlaylist(Context context) {
            // The playlist given to the constructor or loaded by read; null when neither happened.
            return playlist;
        }

        /** Writes to a temporary file first, so a failed write leaves the old file whole. */
        public void write(Context context, String filename) throws IOException {
            mode = LoaderMode.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                // org.json's put drops a key whose value is null, which read's optString turns
                // back into null.
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("creator", playlist.creator);
                json.put("link", playlist.link);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The store's own timestamp is written; it matches the playlist's after
                // construction or read.
                json.put("timestamp", timestamp);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("type", item.type.name());
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("items", tracks);
                File file = context.getFileStreamPath(filename);
                File temp = context.getFileStreamPath(filename + ".tmp");
                // The ".tmp" file beside the target takes the bytes first; only a complete write
                // reaches the rename.
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false, so it is turned into an IOException
                // with mode ERROR.
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
            } catch (JSONException e) {
                mode = LoaderMode.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                mode = LoaderMode.ERROR;
                throw e;
            }
            if (mode != LoaderMode.CANCELLED)
                mode = LoaderMode.DONE;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == LoaderMode.ERROR;
        }

        public boolean isPending() {
            return mode == LoaderMode.PENDING;
        }

        public boolean isRunning() {
            return mode == LoaderMode.RUNNING;
        }
    }
}
