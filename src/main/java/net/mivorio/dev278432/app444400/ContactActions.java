/*
 * Builds an implicit intent for each contact action and starts it from the given activity. All of
 * them except openUrl go through start, which shows a short toast instead of throwing when no app
 * can handle the intent.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The actions of the contact card: dial, write, browse, show on a map. Each hands its intent to
 * another app; only openUrl leaves a missing app to its caller.
 */
public final class ContactActions {

	static void callPhone(Activity activity, String number) {
		// Uri.fromParts encodes the number, so characters such as "#" stay part of it. ACTION_DIAL
		// only fills in the dialer and places no call.
		start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), R.string.dialer_not_available);
	}

	static void sendEmail(Activity activity, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(activity, intent, R.string.no_email_clients_configured);
	}

	/** Throws ActivityNotFoundException when no app can open the URL. */
	static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** coordinates as "lat,lng"; the pin carries the label. */
	static void showMapAtCoordinates(Activity activity, String coordinates, String label) {
		// Leaving ",()" unencoded lets the map app read the query as "lat,lng(label)". For
		// example, "48.1,11.5" with "Office" gives "geo:48.1,11.5?q=48.1,11.5(Office)"; spaces in
		// the label are still encoded.
		Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")", ",()"));
		start(activity, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
	}

	/** The map app searches for the address; the label has no place in an address query. */
	static void showMapForAddress(Activity activity, String address, String label) {
		// Position 0,0 with a q query makes the map app search for the address instead of centring
		// on a point.
		Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
		start(activity, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
	}

	private static void start(Activity activity, Intent intent, int errorResourceId) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, errorResourceId, Toast.LENGTH_SHORT).show();
		}
	}
}
