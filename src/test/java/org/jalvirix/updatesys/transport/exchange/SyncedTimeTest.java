/*
 * Checks SyncedTime.sync against a fixed provider and against an unsynced ServerTimeHandler. A
 * local stamp that still carries nanos is converted to server time exactly once. A stamp that is
 * already SRV stays as it is. An unsynced handler throws and leaves the stamp unchanged.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.client.servertime.UnsynchronizedStateException;
import org.junit.jupiter.api.Test;

class SyncedTimeTest {

    /** Synced at local 10000 ms / 5 s of nanos; the server is 250 ms ahead. */
    private static final SyncProviderInterface PROVIDER = new SyncProviderInterface() {
        public long getSessionTime(long nanos) {
            // Session time is 10000 ms plus the milliseconds elapsed since 5000000000 ns.
            return 10000 + (nanos - 5000000000L) / 1000000;
        }

        public long getMSOffsetServerAheadTime() {
            return 250;
        }
    };

    @Test
    void syncTurnsLocalStampsIntoServerTimeOnceAndNeedsASyncedProvider() {
        final SyncedTime local = new SyncedTime(7000000000L);
        local._setAtomic(11990, SyncedTime.SyncType.NONE);
        // (7000000000 - 5000000000) / 1000000 = 2000, and 10000 + 2000 + 250 = 12250. The 11990
        // set just above is replaced, because the result depends only on the nanos.
        assertTrue(local.sync(PROVIDER));
        // 2 s after the sync point on the local session clock, plus the server lead.
        assertEquals(12250, local.getMs());
        assertEquals(SyncedTime.SyncType.SRV, local.getType());
        // After converting, ns is -1. A second sync therefore returns false and leaves ms at
        // 12250.
        assertEquals(-1, local.getNs());
        assertFalse(local.sync(PROVIDER));
        assertEquals(12250, local.getMs());

        // ns -1 together with type SRV means there is nothing to convert, so 500 stays as it is.
        final SyncedTime server = new SyncedTime(-1);
        server._setAtomic(500, SyncedTime.SyncType.SRV);
        assertFalse(server.sync(PROVIDER));
        assertEquals(500, server.getMs());
        // A handler built with a null client is never synced. Its now() is a NONE stamp, and
        // syncing that stamp through the handler throws.
        final ServerTimeHandler handler = new ServerTimeHandler(null);
        final SyncedTime now = handler.now();
        assertEquals(SyncedTime.SyncType.NONE, now.getType());
        final long ms = now.getMs();
        assertThrows(UnsynchronizedStateException.class, () -> now.sync(handler));
        assertEquals(ms, now.getMs());
        assertEquals(SyncedTime.SyncType.NONE, now.getType());
    }
}
