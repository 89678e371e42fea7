package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's DBServiceHelper: new unique string ids. */
public class DBServiceHelper {
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    public static String genStringId() {
        return Long.toString(sequence.incrementAndGet(), 36);
    }
}
