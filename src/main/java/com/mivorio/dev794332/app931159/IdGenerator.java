package com.mivorio.dev794332.app931159;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new one, so two PendingIntents that differ only in their
 * extras do not replace each other. The seed from the clock keeps codes apart from those of an earlier process.
 */
public final class IdGenerator {
    /**
     * Seconds, not milliseconds, so the seed fits in an int.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so calls from several threads never get the same code.
        return counter.incrementAndGet();
    }
}
