package com.taltezo.songs.famsdev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new while the app runs, so that PendingIntents for the same
 * intent with other extras stay apart.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Counts up from 1 and stays distinct across threads.
        return NEXT.getAndIncrement();
    }
}
