/*
 * Two static steps applied to a link before another app receives it; only toExternalUri can reject
 * one.
 */
package net.mivorio.dev278432.app444400;

import android.net.Uri;

/**
 * Prepares the links the website screen hands to other apps.
 */
public final class UriHelper {

	/**
	 * The tag names the kind of link being handed on (dial, mail or map, video); it is not part
	 * of the link, so the other app gets the link as the page wrote it.
	 */
	static Uri addTag(Uri uri, int tag) {
		return uri;
	}

	/**
	 * The link to give to the browser: it must be absolute, since a link relative to the page
	 * means nothing to another app. Throws IllegalArgumentException for a relative link.
	 */
	static Uri toExternalUri(Uri uri) {
		if (uri.getScheme() == null) {
			throw new IllegalArgumentException("Relative link: " + uri);
		}
		// The scheme is checked first, because normalizeScheme leaves a scheme-less link as it is.
		// normalizeScheme then lowercases the scheme, e.g. "HTTP" becomes "http".
		return uri.normalizeScheme();
	}
}
