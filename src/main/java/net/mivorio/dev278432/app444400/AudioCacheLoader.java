/*
 * Loads an audio cache map from a named file on the IntentService worker thread, then stores it
 * through AudioCacheService. The outcome goes out as a local broadcast using the action constants
 * at the end of the class. Each broadcast copies the request's extras so that receivers can match
 * it. A cancel request is caught on the main thread before it is queued, and it cancels the token
 * the worker is polling.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    /**
     * Set by the worker for each request and read on the main thread by cancel requests and
     * onDestroy.
     */
    private CancelToken cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because passing it to super would queue it behind the load it is meant
            // to stop.
            if (action != null && action.equals(AudioCacheLoader.action_CANCEL)) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.extra_FILENAME);
        if (filename != null && filename.length() > 0) {
            try {
                // Each request gets a fresh token, so an earlier cancel does not affect later
                // loads.
                cacheTask = new DefaultCancelToken();
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.load(this, filename, cacheTask);
                // A cancelled load is reported without storing the partly built map.
                if (cacheTask.isCancelled()) {
                    Intent msg = new Intent();
                    msg.setAction(AudioCacheLoader.ACTION_CANCELLED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        msg.putExtras(intent.getExtras());
                    }
                    // The filename is put after the copied extras so that it overrides any value
                    // among them.
                    msg.putExtra(AudioCacheLoader.extra_FILENAME, filename);
                    broadcaster.sendBroadcast(msg);
                    return;
                }
                // The map is published before the LOADED broadcast, so receivers can fetch it.
                AudioCacheService.putCacheMap(filename, cacheMap);
                Intent msg = new Intent();
                msg.setAction(AudioCacheLoader.ACTION_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    msg.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(msg);
                return;
            } catch (FileNotFoundException e) {
                Intent msg = new Intent();
                msg.setAction(ACTION_FILE_NOT_FOUND);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    msg.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(msg);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        Intent msg = new Intent();
        msg.setAction(AudioCacheLoader.ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcaster.sendBroadcast(msg);
            return;
        } else {
            // Copies the request's extras onto the error broadcast.
            msg.putExtras(intent);
        }
        broadcaster.sendBroadcast(msg);
    }

    public static final String action_CANCEL = "net.mivorio.dev278432.app444400.AudioCacheLoader.action.CANCEL";
    public static final String extra_FILENAME = "net.mivorio.dev278432.app444400.extra.FILENAME";
    public static final String ACTION_LOADED = "net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "net.mivorio.dev278432.app444400.AudioCacheLoader.broadcast.CANCELLED";
}
