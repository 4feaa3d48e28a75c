/*
 * Builds and starts intents that hand URLs and URIs to other apps, and turns store links into the
 * form of the store that installed the app. openUrl(Context, String) is the base the other
 * launchers call; the three-argument form and openUri wrap it to catch a missing handler, one with
 * a fallback URL and one with a boolean. The installer checks ask the package manager through the
 * application context. getAmazonAsin and getSamsungAppId rewrite a sublink such as
 * "details?id=PKG" into each store's form.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps: the browser, the app store the app came from, messaging.
 */
public final class BrowserLauncher {

	private static final String AMAZON_INSTALLER = "com.amazon.venezia";
	private static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";

	/** Throws ActivityNotFoundException when no app can view the URL. */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context outside an activity (e.g. the application) can only start a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens uri (a store's own link); if no app takes it, fallbackUrl (its web page). */
	static void openUrl(Context context, String uri, String fallbackUrl) {
		try {
			openUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			// The fallback goes through the same openUrl, so if no app can view it either,
			// ActivityNotFoundException reaches the caller.
			openUrl(context, fallbackUrl);
		}
	}

	/** False when no app can view the uri. */
	static boolean openUri(Context context, Uri uri) {
		try {
			openUrl(context, uri.toString());
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** sms: and smsto: links open a new message to the number; any other scheme is viewed. */
	static Intent createIntent(Uri uri, String scheme) {
		// The scheme is passed in and not read from uri, so the caller decides; for example,
		// "smsto:123" with scheme "smsto" gives ACTION_SENDTO.
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** The app was installed from the Amazon Appstore, so its store links go there. */
	static boolean isAmazonAvailable() {
		return AMAZON_INSTALLER.equals(getInstaller());
	}

	/** The app was installed from the Samsung store, so its store links go there. */
	static boolean isSamsungAvailable() {
		return SAMSUNG_INSTALLER.equals(getInstaller());
	}

	private static String getInstaller() {
		Context context = MivorioApplication.getAppContext();
		// The installer can be null when it is unknown; the constant's equals then gives false, so
		// neither store check passes.
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	/**
	 * The Amazon path for a Google Play sublink: "details?id=PKG" gives "android?p=PKG" (the app's
	 * page), "developer?id=NAME" gives "android?s=NAME" (a search). "" when Amazon has no match.
	 */
	static String getAmazonAsin(String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		if (id == null || id.equals("")) {
			return "";
		}
		if (sublink.startsWith("details?")) {
			return "android?p=" + Uri.encode(id);
		}
		if (sublink.startsWith("developer?")) {
			return "android?s=" + Uri.encode(id);
		}
		return "";
	}

	/** The Samsung store page of the app a "details?id=PKG" sublink names; null for other sublinks. */
	static String getSamsungAppId(Context context, String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		if (!sublink.startsWith("details?") || id == null || id.equals("")) {
			return null;
		}
		return "samsungapps://ProductDetail/" + id;
	}
}
