/*
 * Checks TrafficTracker's sending of TrafficLog entries by reading back the jobs the fixture's
 * server wrote under its data directory. The first send of an entry carries all its fields, and
 * later sends carry only what changed. A finalized entry is dropped once it has been sent. An
 * entry queued behind a full batch of unchanged ones still goes out. A 400 reply stops all sending
 * for more than five hours. Each test gets a new fixture, which is closed afterwards.
 */
package org.jalvirix.updatesys.client.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Time;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import updateserver.ServerFixture;

/** TrafficTracker's batch sending against the server stand-in, which stores the jobs it accepts. */
public class TrafficTrackerTest {
    private ServerFixture fx;

    @BeforeEach
    public void setUp() throws Exception {
        fx = new ServerFixture();
    }

    @AfterEach
    public void tearDown() throws Exception {
        fx.close();
    }

    /** the TRAFFIC entries the server stored, in the order they came */
    private List<Map<String, Object>> stored() throws Exception {
        final List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        // File.list returns null when the directory does not exist, which happens before any
        // TRAFFIC job has been written. In that case the helper returns an empty list. Sorting the
        // names fixes the order in which entries are reported.
        final String[] names = new File(fx.dataDir, "_batch/TRAFFIC").list();
        if (names != null) {
            Arrays.sort(names);
            for (final String n : names) {
                final Map<?, ?> job = new ObjectMapper().readValue(new File(fx.dataDir, "_batch/TRAFFIC/" + n), Map.class);
                // Each job file is a JSON object whose "parameters" value is a list of entry maps.
                // These lists are joined, across all jobs, into one flat list.
                for (final Object e : (List<?>) job.get("parameters")) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> m = (Map<String, Object>) e;
                    ret.add(m);
                }
            }
        }
        return ret;
    }

    @Test
    public void sendsFullThenDiffAndDropsFinalized() throws Exception {
        final UpdateClient client = TestClients.client();
        final TrafficTracker tracker = new TrafficTracker(client);
        final TrafficLog log = new TrafficLog(fx.server.getBaseURL() + "download/x", 7);
        log.setHost("localhost");
        // update() starts the sender thread, which sends after about a second
        assertTrue(tracker.update(log));
        final long until = System.currentTimeMillis() + 15000;
        // Polls every 100 ms, for at most 15 s, until the sender thread has recorded a send in
        // lastSentData.
        while (tracker.lastSentData.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals(1, stored().size());
        assertEquals("localhost", stored().get(0).get("host"));
        // the sender waits 30 s before its next send: the next sends are made here
        log.setBytesLoaded(100);
        // Only bytesLoaded changed, so the second stored entry is a diff. It holds that field plus
        // downloadID and id, which identify the log, and it leaves out the unchanged host.
        assertTrue(tracker.send());
        final Map<String, Object> diff = stored().get(1);
        assertEquals(100, ((Number) diff.get("bytesLoaded")).intValue());
        assertEquals(7, ((Number) diff.get("downloadID")).intValue());
        assertEquals(log.getId(), diff.get("id"));
        assertNull(diff.get("host"));
        // Nothing changed since the last send, so send returns false and no new entry is stored.
        assertFalse(tracker.send());
        log.setFinalized(true);
        // Once finalized, the entry is sent again with host present, and the tracker then removes
        // it, which leaves getEntries empty.
        assertTrue(tracker.send());
        assertEquals("localhost", stored().get(2).get("host"));
        assertTrue(tracker.getEntries().isEmpty());
        tracker.dispose();
    }

    @Test
    public void sendsEntriesQueuedBehindAFullBatchOfUnchangedOnes() throws Exception {
        final TrafficTracker tracker = new TrafficTracker(TestClients.client());
        // no sender thread: the sends are made here
        tracker.dispose();
        // Queues exactly getMaxBatchSize logs, with downloadIDs 0 to max - 1, so that the first
        // send fills one whole batch.
        for (int i = 0; i < tracker.getMaxBatchSize(); i++) {
            tracker.update(new TrafficLog(fx.server.getBaseURL() + "download/x", i));
        }
        assertTrue(tracker.send());
        tracker.update(new TrafficLog(fx.server.getBaseURL() + "download/x", 99));
        // After the first send, every queued entry is unchanged. Log 99, added behind them, must
        // still be sent rather than pushed out, so it ends up stored at index getMaxBatchSize.
        assertTrue(tracker.send());
        assertEquals(99, ((Number) stored().get(tracker.getMaxBatchSize()).get("downloadID")).intValue());
    }

    @Test
    public void badRequestPausesSending() throws Exception {
        // a server path that answers 400, as an incompatible server version does
        ServerFixture.writeSetup(fx.appDir, ServerFixture.APP_ID, fx.server.getBaseURL() + "v0/", fx.server.getPublicKeyBase64());
        final TrafficTracker tracker = new TrafficTracker(TestClients.client());
        tracker.update(new TrafficLog("http://localhost/x", 1));
        final long until = System.currentTimeMillis() + 15000;
        // The value stays negative while sending is allowed. The loop waits up to 15 s for the 400
        // reply to set a pause time.
        while (tracker.doNotSendAnythingUntil.get() < 0 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        // The pause ends more than five hours after the current JVM time. The entry is still
        // queued, and the server stored nothing.
        assertTrue(tracker.doNotSendAnythingUntil.get() > Time.systemIndependentCurrentJVMTimeMillis() + 5 * 60 * 60 * 1000l);
        assertEquals(1, tracker.getEntries().size());
        assertTrue(stored().isEmpty());
        tracker.dispose();
    }
}
