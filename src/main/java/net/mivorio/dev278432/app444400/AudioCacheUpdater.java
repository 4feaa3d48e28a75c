/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It takes the
 * map registered for the named cache file, or else builds a new map from that file, with a missing
 * file meaning an empty map. It then sets the key's path, pinned flag and DOWNLOADED state, and
 * writes the file back. A map read here has no delete or status callback, so only a registered map
 * notifies listeners. onDestroy cancels the token, which is checked during loading, before the
 * update and at the start of saving.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the file's map (the
 * registered one, or read from the file) marks the key downloaded to the path, and is saved. The
 * answer (SAVED, CANCELLED or ERROR) carries the request's extras, so AudioCacheService can still
 * start the auto-play intent.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The only action handled; any other action is answered with ERROR at once.
     */
    private static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev278432.app444400.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String extra_AUDIO_CACHE_FILENAME = "net.mivorio.dev278432.app444400.extra.AUDIO_CACHE_FILENAME";
    private static final String extra_KEY = "net.mivorio.dev278432.app444400.extra.KEY";
    private static final String extra_PATH = "net.mivorio.dev278432.app444400.extra.PATH";
    private static final String ACTION_SAVED = "net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.AudioCacheUpdater.broadcast.ERROR";

    /**
     * volatile because onDestroy on the main thread cancels the token that the worker thread
     * created.
     */
    private volatile CancelToken cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // AudioCacheService starts this as a foreground service, and has made the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, startForeground must follow a foreground start quickly; its own
            // notification id lets it run alongside the saver.
            startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a wrong action or an I/O failure is reported as a failure.
        String action = ACTION_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(extra_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(extra_KEY);
            String path = intent.getStringExtra(extra_PATH);
            cacheTask = new DefaultCancelToken();
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // A map read from the file belongs to this request only; it isn't registered
                    // anywhere here.
                    cacheMap = new AudioCacheMap(null);
                    try {
                        // A cancelled load stops partway, and the check below then skips the
                        // update, so a partly read map is never saved.
                        cacheMap.load(this, filename, cacheTask);
                    } catch (FileNotFoundException e) {
                        // a first entry for this file
                    }
                }
                if (!cacheTask.isCancelled()) {
                    // setPath runs first, so an earlier download of the key under another name is
                    // deleted before the key is pinned to the new file.
                    cacheMap.setPath(key, path);
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    cacheMap.save(this, filename, cacheTask);
                }
                // CANCELLED whenever the token is cancelled by now, including a cancel that
                // arrived after writing began.
                action = cacheTask.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED;
            } catch (IOException e) {
                // An I/O failure while loading or saving leaves action at ERROR.
                e.printStackTrace();
            }
        }
        Intent msg = new Intent(action);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including the file name, key, path and any others the sender
        // added, onto the answer; the request's action isn't copied.
        msg.putExtras(intent);
        broadcaster.sendBroadcast(msg);
    }
}
