package org.fenreto.update.launcher;

/**
 * A deadline measured from construction or the last {@link #reset()}.
 */
public class Timeout {

    private final long timeout;
    private long       start;

    /**
     * Milliseconds; zero or less counts as timed out at once.
     */
    public Timeout(final long timeout) {
        this.timeout = timeout;
        reset();
    }

    public void reset() {
        start = System.currentTimeMillis();
    }

    public boolean hasTimedOut() {
        return getRemainingTime() <= 0;
    }

    /**
     * Never negative, so the result can be handed to Thread.sleep as it is.
     */
    public long getRemainingTime() {
        // E.g. 5000 started 3000 ms ago leaves 2000; started 6000 ms ago leaves 0.
        return Math.max(0, start + timeout - System.currentTimeMillis());
    }
}
