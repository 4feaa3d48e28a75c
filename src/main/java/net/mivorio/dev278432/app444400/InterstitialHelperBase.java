/*
 * Defines the lifecycle that an ad network's full-screen helper implements for AdManager:
 * initialize, isLoaded, show, reset and release. It also holds the shared fields used to pause and
 * resume audio around the ad. While registered, a local receiver watches the audio service's state
 * broadcast and records the paused item in pendingAudioItem, but only while audioPaused is set.
 * Load failures and closes are reported to AdManager through the two notify methods.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An ad network's helper for full-screen ads. While its ad shows, the audio is paused; the
 * paused item is kept so that it can resume when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /**
     * The audio service's state broadcast; with state Paused it may carry the paused item.
     */
    static final String ACTION_STATE_CHANGED = "net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED";
    static final String EXTRA_STATE = "net.mivorio.dev278432.app444400.extra.STATE";
    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev278432.app444400.extra.AUDIO_ITEM";

    /**
     * The screen the ad is shown over; null when none is showing.
     */
    Context showingContext;
    boolean audioServiceRunning;

    /**
     * Set while this helper waits for the pause it asked for.
     */
    boolean audioPaused;
    AudioItem pendingAudioItem;
    LocalBroadcastManager localBroadcast;
    private BroadcastReceiver pausedReceiver;

    protected abstract boolean isEnabled();

    /**
     * An AdTypes value.
     */
    protected abstract int getType();

    /**
     * Starts loading an ad; false when it could not be started.
     */
    protected abstract boolean initialize(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Shows the loaded ad; false when there was none.
     */
    protected abstract boolean show(Activity activity);

    protected abstract void release();

    /**
     * Drops the ad held, so that a fresh one is loaded next. Nothing is held by default.
     */
    protected void reset() {
    }

    /**
     * localBroadcast must already be set, because the receiver is registered through it.
     */
    void registerPausedReceiver() {
        pausedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other states, and every broadcast while audioPaused is false, are ignored, so
                // pendingAudioItem keeps its last value.
                if (audioPaused && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(EXTRA_STATE))) {
                    pendingAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.registerReceiver(pausedReceiver, filter);
    }

    void unregisterPausedReceiver() {
        // The null check lets this run when nothing is registered, or twice in a row, without
        // error.
        if (pausedReceiver != null) {
            localBroadcast.unregisterReceiver(pausedReceiver);
            pausedReceiver = null;
        }
    }

    void notifyLoadFailed() {
        AdManager.onInterstitialLoadFailed(this);
    }

    void notifyAdClosed() {
        AdManager.onInterstitialClosed(this);
    }
}
