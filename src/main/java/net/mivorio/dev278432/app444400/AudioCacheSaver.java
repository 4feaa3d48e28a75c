/*
 * Saves one registered cache map per request as an IntentService: it looks up the map in
 * AudioCacheService by the file name extra, saves it under that name with a new cancel token, and
 * reports the result as a local broadcast. Requests run one at a time on the service's worker
 * thread; destroying the service cancels the token of the save in progress.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under the requested file name, on a
 * worker thread, and answers with SAVED, CANCELLED or ERROR carrying that file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String extra_FILENAME = "net.mivorio.dev278432.app444400.extra.FILENAME";
    private static final String ACTION_SAVED = "net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.AudioCacheSaver.broadcast.ERROR";

    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancelToken cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // AudioCacheService starts this as a foreground service, and has made the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a service started in the foreground must call startForeground soon
            // after it starts, or the system stops it.
            startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            // Cancelling affects a save only before it starts writing, because AudioCacheMap.save
            // checks the token once.
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(extra_FILENAME);
        String action = ACTION_ERROR;
        // A null map leaves action at ERROR, and the file isn't touched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheTask = new DefaultCancelToken();
                cacheMap.save(this, filename, cacheTask);
                // CANCELLED is reported whenever the token is cancelled by the time save returns,
                // even if the file was already written.
                action = cacheTask.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED;
            } catch (IOException e) {
                // An I/O failure leaves action at ERROR.
                e.printStackTrace();
            }
        }
        Intent msg = new Intent(action);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back so a listener can match the answer to its request.
        msg.putExtra(extra_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }
}
