/*
 * Static helpers for theme lookups. resolveThemeAttr finds the style a theme attribute names, and
 * getThemedContext lays that style over a context. The colour getters then read one attribute from
 * the resulting theme through getColor. The steps chain: toolbar style, then themed context, then
 * its primary or accent colour.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from the style a theme attribute names (the toolbar
 * theme), so screens can colour their controls like the toolbar.
 */
public final class ThemeUtils {

    /**
     * No instances; every member is static.
     */
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, e.g. the style of R.attr.toolbar_theme; 0 when the
     * theme doesn't set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that refers to a resource is followed to it.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given style laid over its theme.
     */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of the (themed) context: light on a dark toolbar theme, dark on a
     * light one.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The accent colour of the (themed) context, or fallback when it has none.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    /**
     * The colour a theme attribute holds (the default colour of a colour list); 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-element attribute array, so the wanted value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The return value is read before finally runs, so recycling the pooled TypedArray can't
        // affect it.
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
