package org.jalvirix.updatesys.transport.exchange.track;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrafficLogTest {

    @Test
    void idsDifferAndResumeRule() {
        final TrafficLog log = new TrafficLog("http://localhost/download/a.awf", 42);
        assertNotEquals(log.getId(), new TrafficLog().getId());

        assertFalse(log.isResume());
        log.setResumeFrom(0);
        assertFalse(log.isResume());
        log.setResumeFrom(1024);
        assertTrue(log.isResume());
        log.setResumeFrom(-1);
        log.setResume(true);
        assertTrue(log.isResume());
    }
}
