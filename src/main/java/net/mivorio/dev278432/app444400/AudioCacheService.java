/*
 * Runs an Android service that holds the current audio cache map, starts downloads into it and
 * keeps it on disk through separate loader, saver and updater services, reporting outcomes as
 * local broadcasts. Callers reach it by binding and using the TrackInfoLoader methods, or by
 * sending action intents to onStartCommand. Requests become intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and those services' replies come back to
 * the four inner receivers registered in onCreate. Maps are shared by file name through a static
 * registry that outlives any one service instance. Each download request raises activeCount and
 * holds a foreground notification until replies bring the count back to zero, which also triggers
 * a save if a status changed since the last save.
 */
package net.mivorio.dev278432.app444400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every TrackInfoLoader method works on the map in cacheMap, the one selected by cacheFilename,
 * and each quietly falls back to a default when no map is set.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * Publishes a map under a cache file name in the static registry, creating the registry on
     * first use. A null map removes the entry, and a null or empty name is ignored. startSave
     * calls this before the saver is started, because the saver's intent carries only the file
     * name.
     */
    public static void putCacheMap(String cacheMapFileName, AudioCacheMap cacheMap) {
        if (cacheMapFileName != null && cacheMapFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheMapFileName, cacheMap);
                } else {
                    cacheMaps.remove(cacheMapFileName);
                }
            }
        }
    }

    /**
     * Stamps the time of the latest status change. isChanged compares this with lastSavedTime, so
     * any change recorded after the last confirmed save marks the map as needing a save.
     */
    private void markStatusTime() {
        lastStatusTime = System.currentTimeMillis();
    }

    /**
     * Passes a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater, started as a foreground service. Its reply comes back to
     * AudioCacheUpdaterReceiver. Nothing is sent unless all three strings are non-empty.
     */
    private void notifyDownloaded(String cacheFilename, String uri, String path, Intent inIntent) {
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (uri != null && !uri.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (inIntent != null) {
                        Bundle b = inIntent.getExtras();
                        // The downloader's extras are copied first, so the three putExtra calls
                        // below override any keys of the same name in that bundle.
                        intent.putExtras(b);
                    }
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.KEY", uri);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Set when the saver confirms a save. It starts at 0 like lastStatusTime, so a service that
     * has seen no status change reports no change.
     */
    private long lastSavedTime;

    /**
     * Returns null when the name is null or empty, when the registry has not been created yet, or
     * when nothing is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheMapFileName) {
        AudioCacheMap r = null;
        if (cacheMapFileName != null && cacheMapFileName.length() > 0) {
            if (cacheMaps != null) {
                r = cacheMaps.get(cacheMapFileName);
            }
        }
        return r;
    }

    /**
     * Called when the last active download ends and from onDestroy, so the current file is saved
     * only when a status change came after the last confirmed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            long then = System.currentTimeMillis();
            startSave(cacheFilename, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that a cache file could not be found, under the
     * key "notfound_" plus the file name. requestMerge reads this flag and skips such files. The
     * shown code only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts at most one save per file name at a time: saverFilename holds the name of the save in
     * flight, and the saver receiver clears it on SAVED, CANCELLED or ERROR. Starting a save for a
     * different name replaces saverFilename, so replies for the earlier name no longer match and
     * are ignored.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", fileName);
            saverFilename = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current cache. If the registry has no map for it, a fresh map is created,
     * registered and filled by an asynchronous load; the loader's LOADED reply calls back here
     * with canContainOldItems true. If the registry already has a map, the callbacks are rewired
     * to this service. When canContainOldItems is true and that map is a different object from the
     * current one, the current map's items are merged into it.
     */
    private void setCurrentCache(String fileName, boolean canContainOldItems) {
        AudioCacheMap fileCacheMap = AudioCacheService.getCacheMap(fileName);
        if (fileCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusListener;

            AudioCacheService.putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            fileCacheMap.deleteCallback = deleteCallback;
            fileCacheMap.statusCallback = statusListener;
            if (canContainOldItems) {
                if (cacheMap != null) if (fileCacheMap != cacheMap) {
                    fileCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileCacheMap;
        }
        cacheFilename = fileName;
    }

    /**
     * Example: a status change at 1,000 ms and a save confirmed at 900 ms gives true; after a new
     * confirmation at 1,200 ms it gives false.
     */
    private boolean isChanged() {
        return (this.lastStatusTime > this.lastSavedTime);
    }

    /**
     * Handles a LOADED reply that carries the merge flag, and only for a file other than the
     * current one. The loaded file's map takes in the current map's items and becomes the current
     * map, registered under the current file name. The other file is then deleted in the
     * background, flagged as not found so requestMerge will not ask for it again, and dropped from
     * the registry. Returns true only when the registry held a map for fileName.
     */
    private boolean mergeAndDelete(final String fileName) {
        boolean r = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(cacheFilename)) {
                AudioCacheMap fileCacheMap = AudioCacheService.getCacheMap(fileName);
                if (fileCacheMap != null) {
                    if (fileCacheMap != null) {
                        fileCacheMap.deleteCallback = deleteCallback;
                        fileCacheMap.statusCallback = statusListener;
                        if (fileCacheMap != cacheMap) {
                            if (cacheMap != null) {
                                fileCacheMap.mergeFrom(cacheMap);
                            }
                        }
                        cacheMap = fileCacheMap;
                        // The merged map is stored under the current name, so a later save of the
                        // current file writes the combined items.
                        AudioCacheService.putCacheMap(cacheFilename, cacheMap);
                    }

                    // getFileStreamPath resolves the bare name inside the app's private files
                    // directory, the same place the name is looked up for deletion.
                    File f = AudioCacheService.this.getFileStreamPath(fileName);
                    String fname = f.getAbsolutePath();
                    if (f.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                // The result of deleting the merged file is ignored.
                            }
                        });
                        deleteTask.execute(fname);
                    }

                    // Flagging the file here stops requestMerge from starting another merge for
                    // it, whether or not the background delete succeeds.
                    markNotFound(this, fileName);

                    if (fileName != null && fileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                    r = true;
                }
            }
        }

        return r;
    }

    /**
     * Builds the download notification once and reuses it, so each update overwrites only the text
     * and progress it sets. startDownload resets the text to empty and the progress handler fills
     * in the file name. It posts to the "audio_cache" channel that onCreate creates on Android O
     * and later.
     */
    NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void markSavedTime() {
        lastSavedTime = System.currentTimeMillis();
    }

    /**
     * The set is dropped to null once it is empty, which is why isQueued and addQueued both handle
     * a null set.
     */
    private void removeQueued(String uri) {
        if (queued != null) {
            queued.remove(uri);
            if (queued.isEmpty()) {
                queued = null;
            }
        }
    }

    /**
     * The count is clamped at 0, so extra releases cannot push it negative. Example: with two
     * downloads active, the first release leaves 1 and does nothing more; the second reaches 0,
     * saves if changed and removes the foreground notification.
     */
    private void decrementActive() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the part after the last '/', or after the last '\\' only if there is no '/'. Example:
     * "/sdcard/a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", "song.mp3" stays "song.mp3"
     * and null gives "".
     */
    private static String fileNameOf(String path) {
        String r;
        if (path == null) {
            r = "";
        } else {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                r = path.substring(index + 1);
            } else {
                r = path;
            }
        }
        return r;
    }

    /**
     * With an empty or null name, startSave does nothing, which covers a SAVE_CACHE request made
     * while no file is current.
     */
    private void saveCurrent(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * A set ignores duplicates, so the DOWNLOADING broadcast can add a URI that startDownload
     * already added.
     */
    private void addQueued(String uri) {
        if (queued == null) {
            queued = new ArraySet<>();
        }
        queued.add(uri);
    }

    /**
     * The FILE extra is empty here; broadcastErrorMessage is the variant that names the file and
     * carries a message.
     */
    final void broadcastError() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read the named cache file, unless a load for the same name is
     * already in flight. loaderFilename is cleared by the loader receiver on a non-merge LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR. A matching pendingFilename is cleared because the load
     * it was waiting for has now started.
     */
    final void loadCache(String fileNameToLoad) {
        if (fileNameToLoad != null && fileNameToLoad.length() > 0) {
            if (!fileNameToLoad.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", fileNameToLoad);
                loaderFilename = fileNameToLoad;
                startService(intent);
                if (fileNameToLoad.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Like setState and setFlag below, this writes only to the current map and is a no-op when
     * there is none.
     */
    @Override
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sends the same DOWNLOADED broadcast shape that the downloader and updater receivers build
     * inline: source URI and target path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean r;

        if (isQueued(uri)) {
            r = true;
        } else {
            Notification pending = getNotificationBuilder().setContentText("").build();
            activeCount++;
            startForeground(R.id.audio_download_notification, pending);

            r = false;
            if (this.cacheMap != null) {
                if (uri != null && uri.length() > 0) {
                    // A download starts when overwrite is asked for, when the URI is not marked
                    // cached, or when its recorded file no longer exists. Example: cached, file
                    // present and overwrite false goes to the READY branch instead.
                    if (overwrite || !this.cacheMap.isInCache(uri) || !new File(this.cacheMap.getPath(uri)).exists()) {
                        boolean hasNetwork = NetworkState.isAvailable();
                        if (hasNetwork) {
                            cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                            (new File(cacheMap.getCacheDir())).mkdirs();
                            // A fresh path is generated and stored before the intent is built, so
                            // the TO_PATH extra reads back the path the map now holds for the URI.
                            String path = cacheMap.generatePath(uri);
                            cacheMap.setPath(uri, path);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", this.cacheMap.getPath(uri));
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", autoPlay);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoPlayIntent != null) {
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("net.mivorio.dev278432.app444400.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(intent);

                            // The URI stays queued until a downloader DOWNLOADED, CANCELLED or
                            // ERROR reply, or an updater reply, removes it and releases the count
                            // raised above.
                            addQueued(uri);
                            r = true;
                        }
                    } else {
                        r = true;
                        // A file already on disk is reported with ALREADY_IN_CACHE rather than
                        // DOWNLOADED, and its status is set to READY.
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                        String path = cacheMap.getPath(uri);

                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                    }
                }
            }
            // A request that queued no download gives its count back at once, or the
            // notification would stay up with nothing to end it.
            if (!isQueued(uri)) {
                decrementActive();
            }
        }
        return r;
    }

    /**
     * Sent by deleteCache's background delete and by deleteCallback when the map deletes a file
     * itself.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void requestMerge(final String key) {
        if (key.length() > 0) {
            boolean skip = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    skip = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!skip) {
                if (!key.equals(cacheFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", key);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The FILE extra carries whatever name the caller passes; deleteCache passes the item key.
     */
    final void broadcastErrorMessage(String cacheFilename, String msg) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE", msg);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FILE", cacheFilename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void switchCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (cacheFilename.equals(this.cacheFilename)) {
                    return;
                }
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    AudioCacheService.putCacheMap(this.cacheFilename, cacheMap);
                    saveCurrent(this.cacheFilename);
                    this.setCurrentCache(cacheFilename, false);
                } else {
                    this.setCurrentCache(cacheFilename, true);
                }
            } else {
                this.setCurrentCache(cacheFilename, false);
            }
        }
    }

    final boolean isQueued(String uri) {
        // Null-safe: false for a null URI or when nothing is queued.
        return (queued != null && uri != null && queued.contains(uri));
    }

    @Override
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev278432.app444400.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String key) {
        boolean r = false;
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (this.cacheMap.isInCache(key)) {
                r = true;
                final String path = this.cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return r;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem r;
        if (this.cacheMap != null) {
            r = this.cacheMap.getItem(key);
        } else {
            r = CacheItem.empty();
        }
        return r;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean r = false;
        if (this.cacheMap != null) {
            r = this.cacheMap.hasItem(key);
        }
        return r;
    }

    @Override
    public final boolean isInCache(String key) {
        boolean r = false;
        if (this.cacheMap != null) {
            r = this.cacheMap.isInCache(key);
        }
        return r;
    }

    @Override
    public final String getCachePath(String key) {
        String r = "";
        if (this.cacheMap != null) {
            r = this.cacheMap.getPath(key);
        }
        return r;
    }

    /**
     * The absolute path of a cache item's file name; a name that is already absolute is returned
     * as it is.
     */
    public final String getCacheFilePath(String fileName) {
        // This needs a current map, since relative names resolve against its cache directory.
        // Example: "a.mp3" with cache directory "/data/x/cache" gives "/data/x/cache/a.mp3".
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(cacheMap.getCacheDir(), fileName);
        }
        return file.getAbsolutePath();
    }

    /**
     * Sent after a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser already made a map. It is replaced only when it is missing or is
        // the shared EMPTY map, so the callbacks wired below go to a map of this instance's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusListener;

        IntentFilter filter;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev278432.app444400.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev278432.app444400.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app444400.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.START")) {
            // empty
        } else if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    cacheFilename = this.cacheFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
            // confirmed save; without it, the save always starts (subject to startSave's guards).
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCurrent(cacheFilename);
            }
        } else if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    cacheFilename = this.cacheFilename;
                }
            }
            loadCache(cacheFilename);
        } else if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.SET_ITEM")) {
            // empty
        } else if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("net.mivorio.dev278432.app444400.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
            deleteCache(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Static, so every instance of this service shares it and the maps survive a service restart
     * within the same process. ConcurrentHashMap allows access from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * cacheFilename is the current file, "" while the map has no name. saverFilename and
     * loaderFilename hold the file of the save or load in flight, "" when idle. pendingFilename,
     * when non-empty, is loaded as soon as the running save ends in any way.
     */
    private String cacheFilename = "", saverFilename, loaderFilename, pendingFilename = "";

    /**
     * An optional second listener; statusListener forwards every status change to it when it is
     * set.
     */
    private TrackInfoLoader.StatusCallback statusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped by markStatusTime on every status change and after loads and merges.
     */
    private long lastStatusTime;
    /**
     * URIs whose downloads this service is waiting on; null instead of empty.
     */
    private Set<String> queued;

    /**
     * Number of download requests still holding the foreground notification; raised only in
     * startDownload and lowered only through decrementActive.
     */
    private int activeCount;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /**
     * Called by AudioCacheMap after it deletes an item's file, turning the result into a DELETED
     * or error broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction so the TrackInfoLoader methods have a map before any cache file is
     * chosen; onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    LocalBroadcastManager broadcaster;

    /**
     * Attached to every map this service makes current. Each change stamps lastStatusTime, which
     * later drives saveIfChanged, and is re-broadcast as STATUS_CHANGE with the state name and the
     * key in the FILE extra.
     */
    private TrackInfoLoader.StatusCallback statusListener = new TrackInfoLoader.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.markStatusTime();

            Intent intent;

            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (AudioCacheService.this.statusCallback != null) {
                AudioCacheService.this.statusCallback.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles downloader replies. A reply counts as current when its AUDIO_CACHE_FILENAME equals
     * the current file name; otherwise it is applied only if the current map has an item for the
     * URI. The action checks are separate ifs, but each intent has one action, so at most one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;
            String cacheFilename = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null) {
                if (cacheFilename.equals(AudioCacheService.this.cacheFilename)) {
                    isCurrent = true;
                }
            }

            if ("net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        // Adding the URI here means a download not started by this instance is
                        // treated as active when it finishes.
                        addQueued(uri);

                        Intent broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.TO_PATH");
                        // We know the file exists, so let the cache know.
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // wasActive must be read before removeQueued, which would make isQueued
                        // false and skip the release of the count.
                        boolean wasActive = isCurrent;
                        if (!wasActive) {
                            wasActive = AudioCacheService.this.isQueued(uri);
                        }

                        removeQueued(uri);

                        Intent broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);

                        if (wasActive) {
                            decrementActive();
                        }
                    }
                    // A reply for another cache file, or with no file name, is passed to
                    // notifyDownloaded so AudioCacheUpdater can record it there. notifyDownloaded
                    // drops it when the name is missing. This runs even if the branch above
                    // already applied the reply to the current map.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.TO_PATH");
                        notifyDownloaded(cacheFilename, uri, path, intent);
                    }
                }
            }

            if ("net.mivorio.dev278432.app444400.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    long progress = intent.getLongExtra("net.mivorio.dev278432.app444400.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev278432.app444400.extra.TOTAL_BYTES", 0);

                    final String path = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.TO_PATH");
                    String fileName = path != null ? fileNameOf(path) : "";

                    // The (int) casts keep only the low 32 bits, so sizes above 2,147,483,647
                    // bytes wrap around. Posting under the same id as startForeground replaces the
                    // foreground notification in place.
                    Notification pending = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, pending);
                }
            }

            if ("net.mivorio.dev278432.app444400.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    // A current-file reply always releases the count. A reply for another file
                    // releases it only if the URI was queued here, and only then is it removed
                    // from the queue.
                    boolean wasActive = isCurrent;
                    if (!wasActive) {
                        wasActive = AudioCacheService.this.isQueued(uri);
                    }

                    if (wasActive) {
                        removeQueued(uri);
                        decrementActive();
                    }
                }
            }

            if ("net.mivorio.dev278432.app444400.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    // When a message is present, it goes out under the FILE extra of the ERROR
                    // broadcast; otherwise broadcastError sends an empty FILE extra.
                    String msg = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FILE", msg);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    boolean wasActive = isCurrent;
                    if (!wasActive) {
                        wasActive = AudioCacheService.this.isQueued(uri);
                    }
                    if (wasActive) {
                        removeQueued(uri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, acting only on the file named in saverFilename so replies for
     * superseded saves are ignored. Every matching outcome clears saverFilename, letting the next
     * save of that file start, and then loads any pending file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(AudioCacheService.this.saverFilename)) {
                        // The saved time is the time the reply arrives, so status changes stamped
                        // before then, including ones after the save began, count as saved.
                        AudioCacheService.this.markSavedTime();

                        Intent broadcastIntent;
                        broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcastIntent);

                        AudioCacheService.this.saverFilename = "";

                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            if ("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.saverFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.saverFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge-flagged replies come from requestMerge and go to
     * mergeAndDelete or the not-found flag. Plain replies apply only to the file the service is
     * waiting on: the current file for LOADED, and loaderFilename for the other outcomes.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(fileName)) {
                            // The merged map now differs from the saved current file, so the
                            // status time is stamped to make isChanged true.
                            AudioCacheService.this.markStatusTime();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(AudioCacheService.this.cacheFilename)) {
                            // Passing true lets setCurrentCache merge the items gathered while the
                            // load ran into the registry's map, if that map is a different object.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            AudioCacheService.this.markStatusTime();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.loaderFilename = "";
                        }
                    }
                }
            }
            if ("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loaderFilename = "";
                }
            }

            if ("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Flagging the missing file stops requestMerge from asking the loader for it
                    // again.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            }


            if ("net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.MERGE_AND_DELETE", false);
                // Errors on merge-flagged loads are dropped without a broadcast; the current cache
                // is not affected.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to notifyDownloaded. SAVED fires autoplay and broadcasts
     * DOWNLOADED for the key. CANCELLED and ERROR send nothing. In every case, a key still in the
     * queue is removed and its count released, which settles downloads the downloader receiver did
     * not release.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Both branches send the same DOWNLOADED broadcast; only a queued key also
                    // releases the active count.
                    if (AudioCacheService.this.isQueued(key)) {
                        removeQueued(key);

                        Intent broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", key);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);

                        decrementActive();
                    } else {
                        Intent broadcastIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", key);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.KEY");

                // A key that is not queued needs no release, so nothing happens for it.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    removeQueued(key);
                    decrementActive();
                }
            }
            if ("net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.KEY");

                // Same release as for CANCELLED; the error itself is not re-broadcast here.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    removeQueued(key);
                    decrementActive();
                }
            }
        }
    }
}
