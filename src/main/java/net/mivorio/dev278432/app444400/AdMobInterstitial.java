/*
 * Loads and shows one AdMob interstitial for a given ad unit, and pauses app audio while it is on
 * screen. initialize builds a request with test devices and, when personalized ads are not
 * allowed, the non-personalized extra, then attaches a listener and starts an asynchronous load.
 * show displays the ad only once it has loaded. show and the listener's onAdClosed work as a pair
 * on the inherited audio fields: show records the showing activity and pauses audio, and
 * onAdClosed resumes it and clears that state. Each load failure or close drops the ad, so
 * initialize must run again before the next show.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

	private String adUnitId;
	/**
	 * Null until initialize runs, and set back to null on load failure, close, release and reset;
	 * isLoaded and show check it for null first.
	 */
	InterstitialAd interstitialAd;

	public AdMobInterstitial(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Adds each id to the builder in list order and returns that same builder; a null builder or
	 * an empty list returns it unchanged, while a null list with a non-null builder throws.
	 */
	private static AdRequest.Builder addTestDevices(
			AdRequest.Builder builder,
			List<String> testDevices) {
		if (builder == null || testDevices.isEmpty()) {
			return builder;
		}
		for (int i = 0; i < testDevices.size(); i++) {
			String deviceId = testDevices.get(i);
			builder.addTestDevice(deviceId);
		}
		return builder;
	}

	private static AdRequest buildAdRequest() {
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		// Additional test devices
		addTestDevices(adRequestBuilder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
		if (!"6180284139393253381".isEmpty()) {
			List<String> deviceIds = new ArrayList<String>();
			if (!"6180284139393253381".isEmpty()) {
				// Splits on commas with any surrounding whitespace, so "a , b" yields the two ids
				// "a" and "b", and text with no comma yields a single id.
				deviceIds = Arrays.asList("6180284139393253381".split("\\s*,\\s*"));
			}
			adRequestBuilder = addTestDevices(adRequestBuilder, deviceIds);
		}
		// Request non-personalized ads when personalized ads are not allowed
		if (!AdManager.isPersonalizedAdsAllowed()) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return adRequestBuilder.build();
	}

	@Override
	protected final boolean isEnabled() {
		return true;
	}

	@Override
	protected final int getType() {
		return AdTypes.ADMOB;
	}

	@Override
	protected final boolean initialize(Activity activity) {
		if (activity == null) {
			return false;
		}
		/* AdMob Interstitial */
		interstitialAd = new InterstitialAd(activity.getApplicationContext());
		interstitialAd.setAdUnitId(adUnitId);
		if (interstitialAd == null) {
			return false;
		}
		if (interstitialAd.isLoaded()) {
			return true;
		}
		AdRequest adRequest = buildAdRequest();
		// The listener is attached before loadAd so that it receives the load result callbacks.
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// Analytics events are skipped when adUnitId equals this literal text;
				// onAdFailedToLoad and onAdOpened apply the same test.
				if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId))
					Analytics.logEvent("AdMob Interstitial", "Received", null);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId))
					Analytics.logEvent("AdMob Interstitial", "Failed", null);
				// Dropping the failed ad makes isLoaded and show return false until initialize
				// builds a new one.
				interstitialAd = null;
				AdMobInterstitial.this.notifyLoadFailed();
			}

			@Override
			public void onAdOpened() {
				if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId))
					Analytics.logEvent("AdMob Interstitial", "Shown", null);
			}

			@Override
			public void onAdClosed() {
				// An interstitial object is shown only once, so it is dropped on close.
				interstitialAd = null;
				// Audio is restored only when show found the audio service; otherwise show has
				// already cleared showingContext and this block is skipped.
				if (showingContext != null && audioServiceRunning) {
					unregisterPausedReceiver();
					// A non-null pendingAudioItem is sent back to AudioService with the
					// PLAY_IF_PAUSED action and then cleared; without one, audioPaused is just
					// reset.
					if (pendingAudioItem != null) {
						// Resume the audio that was paused for the ad
					    Intent audioIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY_IF_PAUSED", null, showingContext, AudioService.class);
						audioIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUDIO_ITEM", pendingAudioItem);
						showingContext.startService(audioIntent);
						pendingAudioItem = null;
					} else {
						audioPaused = false;
					}
				}
				showingContext = null;
				AdMobInterstitial.this.notifyAdClosed();
			}
		});
		interstitialAd.loadAd(adRequest);
		return true;
	}

	@Override
	protected final boolean isLoaded() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	@Override
	protected final boolean show(Activity activity) {
		/* AdMob Interstitial */
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			// These fields are set here and read again by onAdClosed to undo the pause.
			localBroadcast = LocalBroadcastManager.getInstance(activity);
			showingContext = activity;
			registerPausedReceiver();
			audioPaused = true;
			// startService returns null when no matching service exists, and that result decides
			// whether the pause state is kept or rolled back below.
			audioServiceRunning = (activity.startService(new Intent("net.mivorio.dev278432.app444400.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class))) != null;
			if (!audioServiceRunning) {
				Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
				showingContext = null;
				audioPaused = false;
				unregisterPausedReceiver();
			}
			// The ad is shown whether or not the audio service was found.
			interstitialAd.show();
			return true;
		}
		return false;
	}

	@Override
	protected final void release() {
		// release and reset both only drop the reference, so isLoaded stays false until the next
		// initialize.
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}

	@Override
	protected final void reset() {
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}
}
