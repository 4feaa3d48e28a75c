/*
 * Checks the store link opened from the launcher and its fallbacks. The first test finds the
 * link's row through its class in the dashboard's class array and expects a market: view intent
 * that carries the app's package. Because checkActivities(true) makes unresolved intents throw,
 * the second test registers only a browser for the store's web page, so the market intent fails
 * and the web page must be started instead. The third test sets a different installer package and
 * expects the link to use that store's own URI.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Market44338Test {

	@Test
	public void storeLinkFromTheLauncherOpensTheStore() {
		Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
		int position = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_000_classes)).indexOf(Market44338.class.getName());
		dashboard.getListView().performItemClick(null, position, position);

		Intent store = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=net.mivorio.dev278432.app444400", store.getDataString());
	}

	@Test
	public void withoutStoreAppTheStoresWebPageOpens() {
		Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
		shadowOf(dashboard.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=net.mivorio.dev278432.app444400");
		// Only this exact web-page intent resolves; the market intent still has no handler.
		shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);

		// runIntent is called directly, with the dashboard as context, which skips the list click.
		new Market44338().runIntent(dashboard);
		assertEquals(page, shadowOf(dashboard).getNextStartedActivity().getData());
	}

	@Test
	public void installedFromAmazonOpensTheAmazonAppstore() {
		Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
		dashboard.getPackageManager().setInstallerPackageName(dashboard.getPackageName(), "com.amazon.venezia");

		new Market44338().runIntent(dashboard);
		assertEquals("amzn://apps/android?p=net.mivorio.dev278432.app444400", shadowOf(dashboard).getNextStartedActivity().getDataString());
	}
}
