/*
 * Checks ExceptionTrackData. Its stacktrace id ignores the message but changes with the exception
 * type and with an added cause. A cause chain that loops back on itself is cut when stored.
 * Details from TrackDataProviderInterface are collected, and suppressed out-of-memory errors get
 * memory figures. It also checks that UpdateCycleResultTrackData values built from exceptions of
 * one type and origin count as one set key.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExceptionTrackDataTest {

    /**
     * The argument is cast to a Class. The test shows that it receives ExceptionTrackData's class,
     * whose simple name ends up under "caller".
     */
    static class DetailedException extends RuntimeException implements TrackDataProviderInterface {
        public HashMap<String, Object> getTrackDataMap(Object argument) {
            final HashMap<String, Object> ret = new HashMap<String, Object>();
            ret.put("caller", ((Class<?>) argument).getSimpleName());
            return ret;
        }
    }

    private static Throwable make(final boolean state, final String message) {
        // Exceptions of one kind are always created on this same line, so their stack traces
        // match. That lets the asserts below show that the message is not part of the id while the
        // exception type is.
        return state ? new IllegalStateException(message) : new IllegalArgumentException(message);
    }

    @Test
    void stacktraceIdCauseCycleAndDetails() {
        final List<Throwable> list = new ArrayList<Throwable>();
        for (final String message : new String[] { "one", "two" }) {
            list.add(make(true, message));
            list.add(make(false, message));
        }
        final ExceptionTrackData first = new ExceptionTrackData(list.get(0));
        assertEquals("one", first.getException().getMessage());
        assertEquals(first.getStacktraceID(), new ExceptionTrackData(list.get(2)).getStacktraceID());
        assertNotEquals(first.getStacktraceID(), new ExceptionTrackData(list.get(1)).getStacktraceID());
        // Adding an IllegalArgumentException as a cause changes the id of an exception that
        // otherwise matches the first one.
        list.get(2).initCause(list.get(3));
        assertNotEquals(first.getStacktraceID(), new ExceptionTrackData(list.get(2)).getStacktraceID());
        final Exception a = new Exception("a");
        final Exception b = new Exception("b", a);
        // a and b are now each other's cause. The stored form keeps b as a's cause but gives b no
        // cause, which ends the loop.
        a.initCause(b);
        final ExceptionTrackData cyclic = new ExceptionTrackData(a);
        assertEquals("b", cyclic.getException().getCause().getMessage());
        assertNull(cyclic.getException().getCause().getCause());

        final DetailedException detailed = new DetailedException();
        // The suppressed OutOfMemoryError gets its own details map, holding maxMemory and
        // heapUsed.
        detailed.addSuppressed(new OutOfMemoryError("heap"));
        final ExceptionTrackData.ExceptionStorable storable = new ExceptionTrackData(detailed).getException();
        assertEquals("ExceptionTrackData", storable.getDetails().get("caller"));
        assertEquals(1, storable.getSuppressed().size());
        final HashMap<String, Object> oom = storable.getSuppressed().get(0).getDetails();
        assertNotNull(oom.get("maxMemory"));
        assertNotNull(oom.get("heapUsed"));
    }

    @Test
    void updateCycleResultsOfOneExceptionAreOneKey() {
        final HashSet<UpdateCycleResultTrackData> set = new HashSet<UpdateCycleResultTrackData>();
        set.add(new UpdateCycleResultTrackData(false, make(true, "one"), 1, "download"));
        set.add(new UpdateCycleResultTrackData(false, make(true, "two"), 2, "install"));
        // The two results differ in message, number and stage name but form a single set entry, so
        // equals and hashCode leave those values out.
        assertEquals(1, set.size());
    }
}
