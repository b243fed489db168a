package com.taltezo.songs.famsdev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: track URL to CacheItem. It is changed on the main thread and written by
 * the saver and updater on their own threads, so every method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean status);
    }

    /**
     * A shared map with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The callbacks are volatile because they are set without the map's lock. Each use reads them
     * once into a local, so a concurrent change cannot null them between the check and the call.
     */
    public volatile CacheStateListener.CacheStateCallback stateCallback;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an empty item for an unknown key. Callers must hold this map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // The callback fires only on an actual change, so setting the same state twice notifies
        // once. It runs while this map's lock is held.
        if (item.state != state) {
            item.state = state;
            CacheStateListener.CacheStateCallback callback = stateCallback;
            if (callback != null) {
                callback.onStateChanged(key, state);
            }
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * An unknown key gets CacheItem.empty() and nothing is added, unlike item().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * This is also true for a key touched only by setProgress, setState or setCached.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    /**
     * The full path of the item's file, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        String name = getItem(key).localFile;
        // For example, a localFile of "song.mp3" gives "<external
        // storage>/Android/data/com.taltezo.songs.famsdev/cache/audio/song.mp3".
        return name != null && name.length() > 0 ? new File(getCacheDirPath(), name).getPath() : "";
    }

    /** The file the cache index the screens select ("audio_cache.dat") holds for the key, or null. */
    public static File getCachedFile(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The result is null when no map is registered, when the key is not marked downloaded, or
        // when the file no longer exists on disk.
        File file = map != null && map.isCached(key) ? new File(map.getPath(key)) : null;
        return file != null && file.exists() ? file : null;
    }

    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.taltezo.songs.famsdev/cache/audio").getPath();
    }

    /**
     * A file name for the URL's download that neither exists in the cache directory nor is given
     * to another item.
     */
    public synchronized String createShortPath(String url) {
        String base = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "my song.mp3"
        // gives "my_song.mp3". A URL with no last segment gives "audio".
        base = base != null ? base.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (base.length() == 0) {
            base = "audio";
        }
        String name = base;
        // Both the disk and the map are checked, because an item may hold a name whose file is not
        // written yet. The candidates are "my_song.mp3", then "1_my_song.mp3", "2_my_song.mp3" and
        // so on.
        for (int i = 1; new File(getCacheDirPath(), name).exists() || isFileNameUsed(name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.localFile)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setShortPath(String key, String shortPath) {
        item(key).localFile = shortPath;
    }

    /**
     * Takes over the entries of the other map. An entry of both keeps this map's item unless only
     * the other's file is cached; when both hold a different cached file, the other's is deleted.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map's items are copied under its own lock, so that map is not locked during
        // the loop below.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            // Their item is taken when the key is new here, or when only theirs is downloaded. It
            // is copied, so the two maps never share a CacheItem.
            if (mine == null || !mine.downloaded && theirs.downloaded) {
                CacheItem item = new CacheItem();
                item.state = theirs.state;
                item.downloaded = theirs.downloaded;
                item.localFile = theirs.localFile;
                item.progress = theirs.progress;
                items.put(key, item);
            } else if (mine.downloaded && theirs.downloaded && !mine.localFile.equals(theirs.localFile)) {
                String path = new File(getCacheDirPath(), theirs.localFile).getPath();
                boolean deleted = new File(path).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, path, deleted);
                }
            }
        }
    }

    /**
     * Reads the entries of a file in the app's files directory into this map.
     */
    public synchronized void read(Context context, String filename) throws IOException {
        // The format is a count, then for each entry the key, localFile, downloaded, state name
        // and progress, in the order write uses. Entries overwrite same-key items, and other items
        // stay.
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // A count of 0 or less reads nothing.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.localFile = in.readUTF();
                item.downloaded = in.readBoolean();
                // A state name that is not a CacheState constant throws IllegalArgumentException,
                // not IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                // A truncated file throws EOFException after the earlier entries are already in
                // the map.
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to a file in the app's files directory, through a temporary file.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        // The data goes to "<filename>.tmp" first, so a failed write leaves the previous file
        // untouched. Every item needs a non-null localFile and state, since writeUTF and name()
        // cannot take null.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.localFile);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // Only a successful rename puts the new content under filename. On failure the .tmp file
        // stays and IOException is thrown.
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
