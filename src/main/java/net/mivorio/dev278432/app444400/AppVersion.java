/*
 * Reads the installed package's version name from the package manager.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version of the installed app, as the package manager reports it.
 */
public final class AppVersion {

	/** The manifest's versionName, e.g. "5.1.2"; "" if the package can't be read. */
	static String getVersionName(Context context) {
		try {
			// Flags 0 asks only for basic package info; versionName is null when the manifest sets
			// none.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
