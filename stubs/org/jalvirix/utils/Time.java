// Stand-in for the maker's utility library: clocks.
package org.jalvirix.utils;

public class Time {
    /** Monotonic nanoseconds, never -1 (that marks "never" for callers). */
    public static long getNanoSeconds() {
        final long ret = System.nanoTime();
        return ret == -1 ? 0 : ret;
    }

    /** Wall clock ms. */
    public static long timestamp() {
        return System.currentTimeMillis();
    }

    /** Monotonic ms, unaffected by system clock changes. */
    public static long systemIndependentCurrentJVMTimeMillis() {
        return System.nanoTime() / 1000000L;
    }
}
