package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in of the host platform's id generator: unique positive ids.
 */
public class ID {

    private static final AtomicLong LAST = new AtomicLong(100000L);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
