/*
 * Static checks and formatters over android.net.Uri for a link a page follows. They tell whether
 * the link goes to another app or is a device file, how to show it, and which tel: URI to dial.
 */
package net.mivorio.dev278432.app444400;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links a page follows: which leave the WebView, which stay local, and how they are
 * shown to the user.
 */
public final class UriChecker {

	/** Links with the app's own scheme, e.g. "mivorio:...", are meant for another app. */
	static boolean opensExternally(Uri uri) {
		// Scheme checks ignore case; a relative link has no scheme, so it is neither external nor
		// local.
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/** Files on the device, such as the pages shipped under file:///android_asset/. */
	static boolean isLocal(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * The part of the link a user recognises: the number of a tel: link, the address of a mailto:
	 * link, the whole text of a hierarchical link such as http://.
	 */
	static String getDisplayText(Uri uri) {
		return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
	}

	/** Shortens a local link to its path, e.g. "file:///android_asset/a/b.html" to "a/b.html". */
	static String formatForDisplay(String text) {
		if (text.startsWith("file:///android_asset/")) {
			return text.substring("file:///android_asset/".length());
		}
		if (text.startsWith("file://")) {
			return text.substring("file://".length());
		}
		return text;
	}

	/** A tel: link with the separators a page may write, e.g. "+1 (555) 010-0199", taken out. */
	static Uri getDialUri(Uri uri) {
		// getSchemeSpecificPart returns decoded text, so "%20" is already a space before
		// stripping; fromParts encodes the result again.
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
