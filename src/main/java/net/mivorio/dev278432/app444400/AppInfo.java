/*
 * Answers app-wide questions from resources and the ad helpers: the resource id of the app name,
 * the text for a given id, and which network's banner helper is enabled.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;

/**
 * The app's name and ad type, as screens show or report them.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's name; never -1, which callers use for "not read yet".
     */
    public static int getAppNameResId(Context context) {
        // The Context is unused; the id is fixed at build time.
        return R.string.app_name;
    }

    /**
     * The string resId names, or the application label when resId is 0.
     */
    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        // resId 0 falls back to the application label that the package manager loads from the
        // manifest.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The AdTypes value of the network that fills the screens' banners; NONE when none does.
     */
    public static int getAdType(Context context) {
        // Same order as AdManager.attachBanner, so this is the type of the helper tried first for
        // banners.
        for (ViewAdHelperBase helper : AdManager.viewHelpers) {
            if (helper.isEnabled()) {
                return helper.getType();
            }
        }
        return AdTypes.NONE;
    }
}
