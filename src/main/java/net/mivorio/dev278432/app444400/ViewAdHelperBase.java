/*
 * Declares what an ad helper for in-layout ads must provide. That is whether it is on, which
 * AdTypes value it serves, setup against an activity and a view, and attach, which puts an ad into
 * a container at a position.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network's helper for ads shown inside a screen's layout (banner, native, reward).
 */
public abstract class ViewAdHelperBase {

    protected abstract boolean isEnabled();

    /**
     * An AdTypes value.
     */
    protected abstract int getType();

    protected abstract boolean initialize(Activity activity, View attachView);

    /**
     * Puts an ad into root; false when nothing was attached.
     */
    public abstract boolean attach(Activity activity, ViewGroup root, int position);
}
