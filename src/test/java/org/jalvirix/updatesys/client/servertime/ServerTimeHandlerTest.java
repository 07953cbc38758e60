/*
 * Checks ServerTimeHandler before and after a sync. Unsynced, it falls back to the local clock and
 * refuses session times. sync(local, nanos, offset) records an offset where a positive value means
 * the server is behind. validateSync compares a server stamp with local time and raises a resync
 * request outside a one-minute window widened by its second argument. A server marked unsupported
 * is synced directly from a response time. Each test takes the handler from a client built on a
 * fresh root.
 */
package org.jalvirix.updatesys.client.servertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.Time;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ServerTimeHandlerTest {
    private ServerTimeHandler time;

    @BeforeEach
    public void setUp() throws Exception {
        TestClients.newRoot();
        time = TestClients.client().getServerTime();
    }

    @AfterEach
    public void tearDown() {
        System.clearProperty("application.root");
    }

    @Test
    public void unsyncedUsesTheLocalClockAndHasNoSessionTime() {
        assertFalse(time.isSynced());
        assertEquals(SyncedTime.SyncType.NONE, time.now().getType());
        // A session time is measured from a sync point, and an unsynced handler has none, so it
        // throws instead of returning a value.
        assertThrows(UnsynchronizedStateException.class, () -> time.getSessionTime(Time.getNanoSeconds()));
        // an unsynced handler asks for a sync, but never reports a resync
        time.validateSync(Time.timestamp(), 0);
        assertFalse(time.isResyncRequested());
    }

    @Test
    public void syncGivesServerTimeAndReportsOnlyRealChanges() {
        final long local = Time.timestamp();
        final long nanos = Time.getNanoSeconds();
        // the server is 10 s behind
        assertTrue(time.sync(local, nanos, 10000), "the first sync is a change");
        assertTrue(time.isSynced());
        final SyncedTime now = time.now();
        assertEquals(SyncedTime.SyncType.SRV, now.getType());
        // Server time is local time minus the 10000 ms offset. The 1000 ms delta absorbs the time
        // that passes between the timestamp and now().
        assertEquals(local - 10000, now.getMs(), 1000);
        assertEquals(-10000, time.getMSOffsetServerAheadTime());
        assertEquals(10000, time.getOffset());
        // Session time counts from the sync point without the offset. 2000000000 ns after nanos is
        // 2000 ms, so the result is local + 2000.
        assertEquals(local + 2000, time.getSessionTime(nanos + 2000000000l));
        // Moving the offset by 500 ms, from 10000 to 10500, is not reported as a change. Moving it
        // by 2000 ms, to 12000, is reported.
        assertFalse(time.sync(local, nanos, 10500), "half a second is no change");
        assertTrue(time.sync(local, nanos, 12000));
    }

    @Test
    public void validateSyncRequestsAResyncOnlyOutsideTheTolerance() {
        time.sync(Time.timestamp(), Time.getNanoSeconds(), 0);
        // With offset 0, a server stamp 30 s ahead of local time lies within the one-minute
        // allowance.
        time.validateSync(Time.timestamp() + 30000, 0);
        assertFalse(time.isResyncRequested(), "the server may be a minute ahead");
        // Here the client is 65 s ahead. That exceeds 60 s, but the 10000 ms tolerance raises the
        // limit to 70 s. With a tolerance of 0, the next call exceeds it and raises a request.
        time.validateSync(Time.timestamp() - 65000, 10000);
        assertFalse(time.isResyncRequested(), "the client may be a minute plus the tolerance ahead");
        time.validateSync(Time.timestamp() - 65000, 0);
        assertTrue(time.isResyncRequested());
        time.sync(Time.timestamp(), Time.getNanoSeconds(), 0);
        assertFalse(time.isResyncRequested(), "a sync clears the request");
        // A server 120 s ahead is outside the one-minute window.
        time.validateSync(Time.timestamp() + 120000, 0);
        assertTrue(time.isResyncRequested());
    }

    @Test
    public void anUnsupportedServerIsSyncedFromTheResponseTime() {
        // With the server marked unsupported, validateSync takes the given stamp as server time. A
        // stamp 300 s ahead of local time therefore becomes now() and marks the handler synced.
        time.setUnsupportedServer(true);
        final long server = Time.timestamp() + 300000;
        time.validateSync(server, 0);
        assertTrue(time.isSynced());
        assertEquals(server, time.now().getMs(), 1000);
    }
}
