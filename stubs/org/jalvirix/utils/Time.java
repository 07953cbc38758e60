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

    private static final long WALL_AT_LOAD = System.currentTimeMillis();
    private static final long NANOS_AT_LOAD = System.nanoTime();

    /**
     * Reads like the wall clock (taken once when this class loads) but moves on the monotonic clock, so it doesn't jump
     * when the system clock is changed. Not the time since boot: callers treat small values as "just happened".
     */
    public static long systemIndependentCurrentJVMTimeMillis() {
        return WALL_AT_LOAD + (System.nanoTime() - NANOS_AT_LOAD) / 1000000L;
    }
}
