/*
 * Supplies a view ad helper that never loads or attaches anything: isEnabled is false, getType
 * returns 0, and initialize and attach both return false.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNativeHelper extends ViewAdHelperBase {

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final int getType() {
		return 0;
	}

	@Override
	protected final boolean initialize(Activity activity, View attachView) {
		return false;
	}

	@Override
	public final boolean attach(Activity activity, ViewGroup root, int position) {
		return false;
	}
}
