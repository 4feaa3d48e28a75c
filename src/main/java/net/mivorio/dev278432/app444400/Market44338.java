/*
 * Opens the store page named by the Market44338_sublink string resource and logs a Market
 * analytics event with the link it opened. Each branch passes BrowserLauncher a store-app link
 * plus a second URL.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.widget.Toast;

public class Market44338 {

  public void runIntent(Context context) {

    final String sublink = context.getApplicationContext().getResources().getString(R.string.Market44338_sublink);

    // The availability checks run in this fixed order, so the first store found wins.
    if (BrowserLauncher.isAmazonAvailable()) {

      final String asin = BrowserLauncher.getAmazonAsin(sublink);

      // An empty ASIN leaves nothing to open, and this is the only branch that tells the user with
      // a toast.
      if (asin.length() > 0) {
        final String link = "amzn://apps/" + asin;
        BrowserLauncher.openUrl(context, link, "http://www.amazon.com/gp/mas/dl/" + asin);
        Analytics.logEvent("Market", link, null);
      } else
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

    } else if (BrowserLauncher.isSamsungAvailable()) {

      final String url = BrowserLauncher.getSamsungAppId(context, sublink);

      // A null or empty id ends the call silently, with no toast and no log.
      if (url != null && !url.equals("")) {
        BrowserLauncher.openUrl(context, url, url);
        Analytics.logEvent("Market", url, null);
      }

    } else {
      // Use Google Play Store
      final String link = "market://" + sublink;

      String url;
      if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
        url = "http://play.google.com/store/apps/" + sublink;
      else if (sublink.startsWith("dev?"))
        url = "https://play.google.com/store/apps/" + sublink;
      else
        url = "http://play.google.com/store/" + sublink;

      BrowserLauncher.openUrl(context, link, url);
      Analytics.logEvent("Market", link, null);
    }
  }
}
