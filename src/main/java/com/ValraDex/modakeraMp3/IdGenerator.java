/*
 * The class lock keeps concurrent callers from getting the same value; the first id is 1.
 */
package com.ValraDex.modakeraMp3;

/** Hands out request codes, so PendingIntents that differ only in their extras stay apart. */
public final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    public static synchronized int nextId() {
        return ++lastId;
    }
}
