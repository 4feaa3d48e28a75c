package net.mivorio.dev278432.app444400;

/**
 * Result codes that background tasks hand to their callbacks.
 */
public class AsyncUtils {

    public static final int OK = 0;
}
