/*
 * Finds a screen's position in a string-array resource by comparing its runtime class name with
 * each entry.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;

/**
 * Where a screen stands among the launcher's entries (R.array.dashboard_000_classes).
 */
public final class ActivityIndex {

	/** The position of the activity's class in the launcher's list; -1 when it isn't listed. */
	static int lookup(Activity activity) {
		String[] classNames = activity.getResources().getStringArray(R.array.dashboard_000_classes);
		for (int i = 0; i < classNames.length; i++) {
			// The match is exact, so entries must be fully qualified class names; with duplicate
			// entries the first index wins.
			if (classNames[i].equals(activity.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}
}
