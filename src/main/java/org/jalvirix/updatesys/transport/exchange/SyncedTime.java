package org.jalvirix.updatesys.transport.exchange;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalvirix.storage.Storable;

/**
 * A time stamp in ms together with how it was obtained. Values taken before the server time was
 * known keep their monotonic nano stamp, so sync() can turn them into server time later.
 */
public class SyncedTime implements Storable {
    /**
     * SRV: server time. OFF: local clock plus a known offset. NONE: local clock only.
     */
    public static enum SyncType {
        SRV,
        OFF,
        NONE
    }

    private long     ms   = 0;
    private SyncType type = SyncType.NONE;
    /**
     * Monotonic nanos when the value was taken; -1 once it is server time.
     */
    private long     ns   = -1;

    public SyncedTime() {
    }

    /**
     * For a value taken before the server time was known; sync() converts it later.
     */
    public SyncedTime(final long nanoStamp) {
        this.ns = nanoStamp;
    }

    /**
     * Sets time and type together so no reader sees a new time with an old type.
     */
    public synchronized void _setAtomic(final long ms, final SyncType type) {
        this.ms = ms;
        this.type = type;
    }

    /**
     * Rewrites an unsynced value into server time: the local session time at the nano stamp plus
     * the server-ahead offset. Returns true if the value changed. The provider throws while it is
     * not synced itself, and the value then stays as it was.
     */
    public synchronized boolean sync(final SyncProviderInterface provider) {
        // Nothing to convert for server time, or for a value that has no nano stamp, e.g. one from
        // the no-arg constructor.
        if (type == SyncType.SRV || ns == -1) {
            return false;
        }
        // Both provider calls run before any field changes, so an IllegalStateException leaves ms,
        // type and ns untouched. Example: session time 1,000,000 plus offset 250 gives 1,000,250.
        final long serverMs = provider.getSessionTime(ns) + provider.getMSOffsetServerAheadTime();
        ms = serverMs;
        type = SyncType.SRV;
        // Dropping the stamp makes every later sync() return false.
        ns = -1;
        return true;
    }

    public synchronized long getMs() {
        return ms;
    }

    public synchronized void setMs(long ms) {
        this.ms = ms;
    }

    public synchronized SyncType getType() {
        return type;
    }

    public synchronized void setType(SyncType type) {
        this.type = type;
    }

    public synchronized long getNs() {
        return ns;
    }

    public synchronized void setNs(long ns) {
        this.ns = ns;
    }

    @Override
    public synchronized String toString() {
        // SimpleDateFormat instances must not be shared between threads, so one is built per call.
        // The output uses the local time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(ms)) + "(" + type + ")";
    }
}
