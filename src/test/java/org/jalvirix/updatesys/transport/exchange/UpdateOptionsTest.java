/*
 * Checks the copy constructor of UpdateOptions. A null source gives the defaults: jar diff on, no
 * deduplication mode and no retry causes. The copied values come from the source. The copy's retry
 * list is separate from the source's, and an empty source list is not copied at all.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UpdateOptionsTest {

    @Test
    void copyIsIndependentAndKeepsDefaults() {
        final UpdateOptions fromNull = new UpdateOptions(null);
        assertTrue(fromNull.isJarDiffEnabled());
        assertNull(fromNull.getDeduplicationMode());
        assertNull(fromNull.getRetryCauses());

        final UpdateOptions src = new UpdateOptions();
        src.setJarDiffEnabled(false);
        src.setDeduplicationMode(DeduplicationMode.INTRA);
        src.setRetryCauses(new ArrayList<String>(Arrays.asList("JarMerge")));
        final UpdateOptions copy = new UpdateOptions(src);
        // Adding "Other" to the source list after copying does not reach the copy, which still
        // holds only "JarMerge".
        src.getRetryCauses().add("Other");
        assertFalse(copy.isJarDiffEnabled());
        assertEquals(DeduplicationMode.INTRA, copy.getDeduplicationMode());
        assertEquals(Arrays.asList("JarMerge"), copy.getRetryCauses());

        // An empty list is not copied.
        src.setRetryCauses(new ArrayList<String>());
        assertNull(new UpdateOptions(src).getRetryCauses());
    }
}
