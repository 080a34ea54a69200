/*
 * Counts up from one atomic counter shared by every caller: the first next() returns 1, and
 * threads calling at once each get a different code.
 */
package fr.norvivan.sihrg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that PendingIntents with equal
 * intents do not replace each other.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
