/*
 * Tests the Website463532 activity: its WebView loads the bundled index.html, and a load error
 * blanks the page and shows a dialog. The refresh menu item reloads the page. Each test builds the
 * activity fully and drives the WebViewClient the activity installed, calling it directly as the
 * WebView would.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website463532Test {

	private static final String PAGE = "file:///android_asset/Website463532/index.html";

	@Test
	public void loadsItsPageAndRefreshesItAfterAnError() {
		Website463532 activity = Robolectric.buildActivity(Website463532.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The page is started first so the error that follows refers to a load already under way,
		// as in a real WebView.
		client.onPageStarted(webView, PAGE, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE);
		// After the host lookup error, the failed page is replaced by about:blank, and a dialog is
		// showing.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh reloads the asset page, not the last loaded about:blank.
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void handsOutsideLinksToOtherApps() {
		Website463532 activity = Robolectric.buildActivity(Website463532.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Returning true means the WebView does not load the link itself; the dashes are dropped
		// from the dialled number, so "+1-555-010-0199" gives "+15550100199".
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-555-010-0199"));
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15550100199", dial.getData().getSchemeSpecificPart());

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@example.com"));
		assertEquals("mailto:studio@example.com", shadow.getNextStartedActivity().getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=net.mivorio.dev278432.app444400"));
		Intent market = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=net.mivorio.dev278432.app444400", market.getDataString());
	}

	@Test
	public void linkNoAppCanTakeShowsToast() {
		Website463532 activity = Robolectric.buildActivity(Website463532.class).setup().get();
		// With activity checking on, an intent that nothing can handle makes startActivity throw
		// instead of being recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
		WebView webView = (WebView) activity.findViewById(R.id.webView1);

		// The link still counts as handled, and the failure shows the no-app toast instead of
		// crashing.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
		assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
