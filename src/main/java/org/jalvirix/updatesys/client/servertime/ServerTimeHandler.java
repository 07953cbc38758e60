/*
 * Estimates server time for the update client from one sync point. Each sync point pairs a local
 * wall time, the matching server time and a monotonic nanosecond reading in an immutable holder
 * behind a volatile field. sync installs a new point, and now() extrapolates from the newest point
 * it reads. validateSync compares a time reported by the server with the estimate and flags a
 * resync; for servers marked unsupported, it syncs directly from that time. A resync is also due
 * six hours after the last sync, and subclasses can react to each sync through onSynced.
 */
package org.jalvirix.updatesys.client.servertime;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.SyncProviderInterface;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.DebugMode;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.formatter.TimeFormatter;

public class ServerTimeHandler implements SyncProviderInterface {

    /**
     * An immutable snapshot: -1 in nanoSecsAtSync marks the unsynced state, and isSynced is
     * derived from that field alone.
     */
    private static class SyncTimeHolder {
        private final long    clientSyncTime;
        private final long    serverSyncTime;
        private final long    nanoSecsAtSync;
        private final boolean isSynced;

        private SyncTimeHolder(long clientSyncTime, long serverSyncTime, long nanoSecsAtSync) {
            this.clientSyncTime = clientSyncTime;
            this.serverSyncTime = serverSyncTime;
            this.nanoSecsAtSync = nanoSecsAtSync;
            this.isSynced = !(nanoSecsAtSync == -1);
        }

    }

    /**
     * Starts unsynced and is replaced whole, never changed in place, so a reader that takes it
     * once sees matching fields.
     */
    private volatile SyncTimeHolder   syncTimeHolder     = new SyncTimeHolder(-1, -1, -1);
    private final UpdateClient        client;
    /**
     * Six hours in nanoseconds, compared against time elapsed on Time.getNanoSeconds.
     */
    private static final long         FORCED_RESYNC_INTERVAL = TimeUnit.HOURS.toNanos(6);
    private boolean                   unsupportedServer = false;
    /**
     * Set by validateSync and cleared by each sync.
     */
    private volatile boolean          resyncRequested   = false;

    public ServerTimeHandler(UpdateClient updateClient) {
        this.client = updateClient;
    }

    public UpdateClient getUpdateClient() {
        return client;
    }

    /**
     * In some cases, the server does not support time sync. We can still use the time of HTTP responses to calculate roughly the same
     * response
     * 
     * @return the unsupportedServer
     */
    public boolean isUnsupportedServer() {
        return unsupportedServer;
    }

    public String toString() {
        // Reads one snapshot, so every line of the report refers to the same sync point.
        final SyncTimeHolder now = getSyncTime();
        return getUpdateClient() + "; Sync Times:\r\n" + "Client: \t" + format(now.clientSyncTime) + "\r\n" + "Server: \t" + format(now.serverSyncTime) + "(Server ahead: " + getMSOffsetServerAheadTime(now) + "ms)" + "\r\nServer Now: \r\n" + now(now);
    }

    protected String format(long ms) {
        return new Date(ms) + "." + ms % 1000l;
    }

    /**
     * @param unsupportedServer
     *            the unsupportedServer to set
     */
    public void setUnsupportedServer(boolean unsupportedServer) {
        this.unsupportedServer = unsupportedServer;
    }

    public SyncedTime now() {
        return now(getSyncTime());

    }

    protected final SyncTimeHolder getSyncTime() {
        return syncTimeHolder;
    }

    protected void setSyncTimeHolder(SyncTimeHolder syncTimeHolder) {

        // A null argument resets to the unsynced state instead of storing null, so readers never
        // need a null check.
        if (syncTimeHolder == null) {
            this.syncTimeHolder = new SyncTimeHolder(-1, -1, -1);
        } else {
            this.syncTimeHolder = syncTimeHolder;
        }
    }

    protected SyncedTime now(SyncTimeHolder syncTimeHolder) {
        if (syncTimeHolder.nanoSecsAtSync != -1) {
            // Synced case: server time at sync plus elapsed monotonic time. For example, server
            // time 10000 ms and 2.5e9 ns elapsed give 12500 ms with type SRV.
            SyncedTime ret = new SyncedTime(-1);
            long nanosSinceSync = Time.getNanoSeconds() - syncTimeHolder.nanoSecsAtSync;
            ret._setAtomic(syncTimeHolder.serverSyncTime + TimeUnit.NANOSECONDS.toMillis(nanosSinceSync), SyncedTime.SyncType.SRV);
            return ret;
        } else {
            // A server time is known but there is no nanosecond anchor: the current local time is
            // shifted by the stored server-ahead offset, with type OFF.
            if (syncTimeHolder.serverSyncTime > 0) {
                // offset sync;
                long timeStamp = Time.timestamp();
                SyncedTime ret = new SyncedTime(Time.getNanoSeconds());
                long offset = getMSOffsetServerAheadTime(syncTimeHolder);
                ret._setAtomic(timeStamp + offset, SyncedTime.SyncType.OFF);
                return ret;
            } else {
                // No sync data: plain local time with type NONE.
                long timeStamp = Time.timestamp();
                SyncedTime ret = new SyncedTime(Time.getNanoSeconds());
                ret._setAtomic(timeStamp, SyncedTime.SyncType.NONE);
                return ret;
            }

        }

    }

    /**
     * serverOffset is local minus server time. For example, local 100000 and offset 3000 store
     * server time 97000, so the server is 3000 ms behind. Returns true on the first sync, or when
     * the server-ahead offset moved by more than 1000 ms, e.g. from -3000 to -1500.
     */
    public boolean sync(final long referenceLocalTime, final long referenceNanos, final long serverOffset) {
        SyncTimeHolder before = getSyncTime();
        // The estimate taken before the switch is kept so the log can show how far the new sync
        // moved it.
        SyncedTime beforeSyncedTime = now(before);
        UpdateClient client = getUpdateClient();
        client.getLogger().info(client + ": Sync offset: " + serverOffset);

        if (before.isSynced) {
            client.getLogger().info(client + ": Before: " + new Date(before.serverSyncTime) + " +" + TimeFormatter.formatMilliSeconds((Time.getNanoSeconds() - before.nanoSecsAtSync) / 1000000, 0) + " = " + beforeSyncedTime);
        }

        long offsetBefore = getMSOffsetServerAheadTime(before);

        SyncTimeHolder after = new SyncTimeHolder(referenceLocalTime, referenceLocalTime - serverOffset, referenceNanos);
        setSyncTimeHolder(after);
        resyncRequested = false;
        long offsetAfter = getMSOffsetServerAheadTime(after);
        // Called after the new holder is installed, so overrides already see the new time.
        onSynced(offsetBefore, offsetAfter);
        SyncedTime afterSyncedTime = now(after);
        final long diff = beforeSyncedTime.getMs() - afterSyncedTime.getMs();

        client.getLogger().info(client + ": After: " + new Date(after.serverSyncTime) + " +" + TimeFormatter.formatMilliSeconds((Time.getNanoSeconds() - after.nanoSecsAtSync) / 1000000, 0) + " = " + afterSyncedTime);
        client.getLogger().info(client + ": Diff: " + diff + "/" + offsetAfter);

        if (Math.abs(offsetBefore - offsetAfter) > 1000 || !before.isSynced) {
            return true;

        }
        return false;

    }

    protected void onSynced(long offsetBefore, long offsetAfter) {

    }

    public boolean isSynced() {
        SyncTimeHolder now = getSyncTime();
        if (!now.isSynced) {
            return false;
        }
        long timeStamp = Time.timestamp();
        long nano = Time.getNanoSeconds();
        // Predicts the current local wall time from the monotonic clock. For example, client sync
        // 50000 and 2 s elapsed expect 52000; a wall clock reading 53500 gives dif 1500, so the
        // result is false.
        long expectedNow = now.clientSyncTime + TimeUnit.NANOSECONDS.toMillis(nano - now.nanoSecsAtSync);

        // Allow 1 seconds difference. after 1 second, we will always return non
        // synced. We must sync. because there is still a minimum delay between
        // getting the server timestamp and setting Sync System timestamps
        long dif = Math.abs(expectedNow - timeStamp);

        if (DebugMode.TRUE_IN_IDE_ELSE_FALSE) {

            System.out.println(timeStamp - TimeUnit.NANOSECONDS.toMillis(nano - now.nanoSecsAtSync));
            System.out.println(new Date(expectedNow) + "/" + new Date(timeStamp) + " - " + (nano / 1000000));

        }
        if (dif > 1000) {
            return false;
        }

        return true;

    }

    /**
     * Non-positive server times are ignored. An unsynced client always requests a resync.
     * Otherwise, with tolerance 5000, any difference above 60000 or below -65000 requests one.
     */
    public void validateSync(long serverTime, long toleranceInMS) {
        if (serverTime <= 0) {

            return;
        }
        // Captured at entry and reused by the sync below, so the offset is built from a single
        // local reading.
        long timeStamp = Time.timestamp();
        long nano = Time.getNanoSeconds();
        SyncTimeHolder now = getSyncTime();
        if (!now.isSynced) {
            resyncRequested = true;
        } else {
            final long dif = serverTime - now(now).getMs();
            if (dif > 60 * 1000) {
                // server can be ahead by 1 minute.
                resyncRequested = true;
            } else if (dif < -60000 - toleranceInMS) {
                // client can be sync ahead by one minute plus the tolerance.
                resyncRequested = true;
            }
        }

        // The flag may have been set by an earlier call, so a pending request also syncs here. The
        // received server time becomes the sync point.
        if (resyncRequested && isUnsupportedServer()) {
            sync(timeStamp, nano, timeStamp - serverTime);
        }

    }

    /**
     * Returns false while unsynced even if the flag is set; once synced, it also becomes true six
     * hours after the sync.
     */
    public boolean isResyncRequested() {
        SyncTimeHolder now = getSyncTime();
        if (now.isSynced) {
            return resyncRequested || Time.getNanoSeconds() - now.nanoSecsAtSync > FORCED_RESYNC_INTERVAL;
        } else {
            return false;
        }
    }

    /**
     * Local minus server, the negation of getMSOffsetServerAheadTime.
     */
    protected long getOffset(SyncTimeHolder syncTime) {
        return syncTime.clientSyncTime - syncTime.serverSyncTime;
    }

    /**
     * Returns the offset between local and server Time in ms. positive
     * values indicate that your local clock is ahead of the server
     * 
     * @return
     */
    public long getOffset() {
        return getOffset(getSyncTime());

    }

    @Override
    public long getSessionTime(long _ns) {
        SyncTimeHolder now = getSyncTime();

        if (now.isSynced) {

            // Yields local wall time, not server time. For example, client sync 1000 and 1e9 ns
            // since sync give 2000.
            return now.clientSyncTime + TimeUnit.NANOSECONDS.toMillis(_ns - now.nanoSecsAtSync);
        } else {
            // Carries the fallback estimate from now() so the caller still has an approximate
            // time.
            throw new UnsynchronizedStateException(getUpdateClient(), now(now));
        }
    }

    protected long getMSOffsetServerAheadTime(SyncTimeHolder syncTime) {
        return syncTime.serverSyncTime - syncTime.clientSyncTime;
    }

    /**
     * Returns the ms the server is ahead of the client. Negative values indicate that the client is ahead.
     * 
     */
    @Override
    public long getMSOffsetServerAheadTime() {
        return getMSOffsetServerAheadTime(getSyncTime());
    }

}
