/*
 * Integer codes for ad networks as helpers report them; NONE (0) means no network fills banners.
 */
package net.mivorio.dev278432.app444400;

/**
 * Ad networks, as the ad helpers report them in getType().
 */
public final class AdTypes {

    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdTypes() {
    }
}
