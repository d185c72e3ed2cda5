package com.mivorio.dev798759.app1026934;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras: each call gives a new
 * non-negative number, seeded from the clock so codes also differ across restarts.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement() & Integer.MAX_VALUE;
    }
}
