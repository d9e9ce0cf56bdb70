/*
 * Hands out increasing ints starting at 1, atomically, so calls from any thread get distinct
 * values within one process run.
 */
package com.ixnerio.ikikardesh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
