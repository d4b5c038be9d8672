/*
 * Hands out increasing request codes from one shared atomic counter, so concurrent callers each
 * get their own code.
 */
package com.mivorio.dev391844.app461738;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. With flags 0 an equal intent under an equal code gives back
 * the old PendingIntent with its old extras, so every code differs from the ones before it. The
 * counter starts at the wall clock in milliseconds, so a new process does not repeat the codes
 * of PendingIntents still held from an earlier one.
 */
final class IdGenerator {
    /**
     * The cast keeps only the low 32 bits of the time, so the starting value may be negative.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
