/*
 * Checks the counters in UpdatePackageBillingDetails and how an explicit jar diff support value
 * relates to the older boolean setter.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdatePackageBillingDetailsTest {

    @Test
    void countersAndJarDiffSupportPrecedence() {
        final UpdatePackageBillingDetails d = new UpdatePackageBillingDetails("app", 7);
        // Each call counts one file under its mode and adds the first number minus the second as
        // saved: INTER gives 1000 - 100 = 900 and INTRA gives 500 - 200 = 300. The NONE call
        // changes neither count.
        d.addDedup(DeduplicationMode.INTER, 1000, 100);
        d.addDedup(DeduplicationMode.INTRA, 500, 200);
        d.addDedup(DeduplicationMode.NONE, 999, 0);
        assertEquals(1, d.getDedupInterFiles());
        assertEquals(900, d.getDedupInterFilesSaved());
        assertEquals(1, d.getDedupIntraFiles());
        assertEquals(300, d.getDedupIntraFilesSaved());
        // A null mode throws NullPointerException instead of being ignored.
        assertThrows(NullPointerException.class, () -> d.addDedup(null, 1, 1));

        // A delta file of 1000 bytes stored as 300 adds one modified file, 1000 to the size and
        // 700 to the saved total.
        d.addDeltaFile(1000, 300);
        assertEquals(1, d.getDeltaModifiedFiles());
        assertEquals(1000, d.getDeltaModifiedFilesSize());
        assertEquals(700, d.getDeltaModifiedFilesSaved());

        assertEquals(JarSignature.JARDIFFSUPPORT.NONE, d.getJarDiffSupport());
        assertFalse(d.isJarDiffSupported());
        // The old boolean only applies while nothing was set, and true means DEPRECATED.
        d.setJarDiffSupported(true);
        assertEquals(JarSignature.JARDIFFSUPPORT.DEPRECATED, d.getJarDiffSupport());
        assertTrue(d.isJarDiffSupported());
        d.setJarDiffSupported(false);
        assertEquals(JarSignature.JARDIFFSUPPORT.DEPRECATED, d.getJarDiffSupport());

        final UpdatePackageBillingDetails e = new UpdatePackageBillingDetails();
        e.setJarDiffSupport(JarSignature.JARDIFFSUPPORT.SUPPORTED);
        // An explicit SUPPORTED value is not overwritten by the boolean setter given false.
        e.setJarDiffSupported(false);
        assertEquals(JarSignature.JARDIFFSUPPORT.SUPPORTED, e.getJarDiffSupport());
        e.setJarDiffSupport(null);
        e.setJarDiffSupported(true);
        // After setJarDiffSupport(null), calling setJarDiffSupported(true) still leaves the value
        // at NONE.
        assertEquals(JarSignature.JARDIFFSUPPORT.NONE, e.getJarDiffSupport());
    }
}
