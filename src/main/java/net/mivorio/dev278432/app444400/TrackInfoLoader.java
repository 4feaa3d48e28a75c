/*
 * Declares the cache operations that station screens call on the bound service. These cover
 * starting, queuing and cancelling downloads of a track URI, setting a key's state, progress and
 * flag, merging, switching the cache file, and looking up, locating or deleting entries by key.
 * StatusCallback reports a key's new CacheState.
 */
package net.mivorio.dev278432.app444400;

import android.app.PendingIntent;

/**
 * What the station screens call on the bound AudioCacheService.
 */
public interface TrackInfoLoader {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void updateProgress(String key, int progress);

    void setState(String key, CacheItem.CacheState state);

    void setFlag(String key, boolean flag);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void requestMerge(String key);

    void switchCache(String cacheFilename);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getCachePath(String key);
}
