/*
 * Keeps one CacheItem per track key in a HashMap and stores it in a versioned binary file: an int
 * version, an int count, then for each item its key, file name, pinned flag, state name and
 * progress. Every read and write locks on the map object. save copies the items under the lock and
 * writes the file outside it. Setters create missing items through itemFor. setPath deletes a
 * replaced download, and setStatus calls statusCallback after releasing the lock.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries, keyed by track uri, and the file they are kept in
 * ("RadioNNN_cache.dat" in the app's private files). AudioCacheService changes a map on the main
 * thread while AudioCacheSaver writes it on a worker thread, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called after setPath tries to remove a replaced file; deleted is the result of File.delete.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * One shared instance with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in the file and checked by load, which rejects any other value; a new record
     * layout needs a new number.
     */
    private static final int VERSION = 1;

    public DeleteCallback deleteCallback;
    public TrackInfoLoader.StatusCallback statusCallback;

    /**
     * Guarded by this object's monitor; itemFor touches it only from code that already holds the
     * lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * FileNotFoundException when the file doesn't exist. A cancelled load stops between entries.
     */
    public void load(Context context, String fileName, CancelToken cancelToken) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file before anything is read;
        // AudioCacheUpdater treats that as an empty map.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown cache file version in " + fileName);
            }
            int count = in.readInt();
            // The token is checked before each entry, so a cancelled load keeps the entries read
            // so far. Entries are added, never cleared, so loading into a non-empty map keeps keys
            // the file lacks.
            for (int i = 0; i < count && !cancelToken.isCancelled(); i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                // valueOf throws IllegalArgumentException for a state name that CacheState lacks,
                // and load doesn't catch it.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The lock is taken for each entry, so other threads can use the map between
                // entries during a long load.
                synchronized (this) {
                    items.put(item.key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * A save cancelled before it starts writing leaves the file as it was.
     */
    public void save(Context context, String fileName, CancelToken cancelToken) throws IOException {
        // Cancellation is checked only here; once the file is opened, the whole copy is written.
        if (cancelToken.isCancelled()) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        // Copies each item's fields under the lock, so the writes below see one consistent set
        // even while setters run.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                CacheItem copy = new CacheItem(item.key);
                copy.fileName = item.fileName;
                copy.pinned = item.pinned;
                copy.state = item.state;
                copy.progress = item.progress;
                copies.add(copy);
            }
        }
        // MODE_PRIVATE replaces the file's contents instead of appending to them.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(VERSION);
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                out.writeUTF(item.key);
                // writeUTF can't take null, so a missing file name is stored as an empty string,
                // and load reads it back that way; getPath treats both alike.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.pinned);
                // load reads this name back with valueOf, so renaming a CacheState constant makes
                // older files unreadable.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A blank item when the key has no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A miss adds no entry, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's downloaded file is kept.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        // A key with an entry whose pinned flag is false counts as not cached; the flag is set by
        // setCached and by mergeFrom.
        return item != null && item.pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        // Creates the entry if absent, so even setCached(key, false) on an unknown key adds an
        // item.
        itemFor(key).pinned = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Never returns null: an unknown key and a null file name both give an empty string.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * A key given another file has its old file deleted.
     */
    public void setPath(String key, String path) {
        String oldPath;
        // The name is swapped under the lock, but the deletion and the callback run outside it.
        synchronized (this) {
            CacheItem item = itemFor(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // A file is deleted only when the old name is non-empty, differs from the new one and
        // exists; setting the same path twice leaves the file alone.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteCallback != null) {
                deleteCallback.onFileDeleted(key, oldPath, deleted);
            }
        }
    }

    /**
     * The file a uri is downloaded to: in the cache directory, named by the uri's hash, with the
     * uri's file extension.
     */
    public String generatePath(String uri) {
        // getFileExtensionFromUrl gives an empty string when the uri has no extension, and then no
        // dot is added.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // Example: a uri ending in song.mp3 whose hashCode is 255 gives 000000ff.mp3; hashCode -1
        // prints as ffffffff. Different uris with equal hashCodes and extensions get the same
        // file.
        String name = String.format("%08x", uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /**
     * The "audio" folder in the app's external cache, or in its internal cache without external
     * storage.
     */
    public String getCacheDir() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The folder isn't created here.
        return new File(dir, "audio").getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reports NONE without adding an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // The public field is read once into a local, so the null check and the call use the same
        // value; the callback runs outside the lock.
        TrackInfoLoader.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Takes in the other map's entries. Where both have a key, the other map's state and progress
     * win, and its file when it has one.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map is copied under its own lock and applied under this one; the two locks are
        // never held together, so two maps merging into each other can't deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem o : others) {
                CacheItem item = items.get(o.key);
                if (item == null) {
                    // A new key takes the other map's CacheItem object itself, so both maps then
                    // share that item.
                    items.put(o.key, o);
                } else {
                    item.state = o.state;
                    item.progress = o.progress;
                    // pinned moves only with a file name. Example: this map has a.mp3 pinned and
                    // the other has no file and state NONE; the state becomes NONE, but a.mp3
                    // stays pinned.
                    if (o.fileName != null && o.fileName.length() > 0) {
                        item.fileName = o.fileName;
                        item.pinned = o.pinned;
                    }
                }
            }
        }
    }

    /**
     * Callers must hold this object's lock, since this inserts into the HashMap.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
