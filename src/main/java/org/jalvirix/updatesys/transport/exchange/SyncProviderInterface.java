package org.jalvirix.updatesys.transport.exchange;

/**
 * Source of the clock data SyncedTime needs to turn a nanosecond stamp into server time.
 */
public interface SyncProviderInterface {
    /**
     * Local session time in ms at the given monotonic nanosecond stamp; throws an
     * IllegalStateException while no sync exists.
     */
    public long getSessionTime(long nanos);

    /**
     * ms the server is ahead of the local clock (negative: the client is ahead).
     */
    public long getMSOffsetServerAheadTime();
}
