/*
 * Holds one download cache entry as plain mutable fields that callers read and set directly. A new
 * item starts in state NONE, with progress 0 and pinned false.
 */
package net.mivorio.dev278432.app444400;

/**
 * One entry of the download cache: the state of a track's download and the file it went to.
 */
public class CacheItem {

    /**
     * Broadcast by AudioCacheService as name(), and stored by name in the cache map files.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public String key;
    /**
     * Absolute path of the downloaded file, as made by AudioCacheMap.generatePath.
     */
    public String fileName;
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Package-private, so code outside the package can only get items through empty().
     */
    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A blank item, for callers that ask before there is a map or an entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
