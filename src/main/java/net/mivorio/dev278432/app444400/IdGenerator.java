/*
 * Hands out increasing ints from an atomic counter, so concurrent callers never get the same
 * value; the first value is 1.
 */
package net.mivorio.dev278432.app444400;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each is new in this process, so two intents that differ only
 * in their extras never stand for the same PendingIntent.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
