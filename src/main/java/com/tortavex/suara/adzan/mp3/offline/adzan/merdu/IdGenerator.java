package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, one per call, e.g. as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
