/*
 * Stands in the interstitial slot as a disabled helper: isEnabled, initialize, isLoaded and show
 * all return false, getType reports AdTypes.NONE, and release does nothing.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;

public final class NoOpInterstitialOne extends InterstitialHelperBase {
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final int getType() {
		return AdTypes.NONE;
	}

	@Override
	protected final boolean initialize(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isLoaded() {
		return false;
	}

	@Override
	protected final boolean show(Activity activity) {
		return false;
	}

	@Override
	protected final void release() {
		// No-op
	}
}
