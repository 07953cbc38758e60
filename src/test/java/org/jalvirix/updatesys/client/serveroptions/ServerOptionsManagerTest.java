/*
 * Checks that ServerOptionsManager stores an option only when its signature over the content's
 * SHA-256 digest verifies, records which paths are new or removed, and writes its map so that a
 * second manager on the same client reads it back through init. Each test runs on a fresh
 * application root from TestClients.newRoot, with a client and a manager that is already
 * initialised. tearDown clears the application.root system property so that no later test runs
 * against this root. The stored key is the relative path without its ".serverOptions" suffix, so
 * "a/b.serverOptions" is read back as "a/b".
 */
package org.jalvirix.updatesys.client.serveroptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ServerOptionsManagerTest {
    private UpdateClient         client;
    private ServerOptionsManager mgr;

    @BeforeEach
    public void setUp() throws Exception {
        TestClients.newRoot();
        client = TestClients.client();
        mgr = new ServerOptionsManager(client);
        mgr.init();
    }

    @AfterEach
    public void tearDown() {
        System.clearProperty("application.root");
    }

    /**
     * The digest is taken over signedContent, not over the bytes that are installed, so giving two
     * different texts yields a signature that cannot match. Revision 5 goes into both the
     * signature and the install call.
     */
    private void install(String relPath, String content, String signedContent) throws Exception {
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest(signedContent.getBytes("UTF-8"));
        final String sig = UpdateSignature.sign(TestClients.KEYS.getPrivate(), 5, relPath, sha);
        mgr.installServerOption(new ByteArrayInputStream(content.getBytes("UTF-8")), relPath, sig, 5);
    }

    @Test
    public void installsSignedOptionsAndRejectsBadSignatures() throws Exception {
        install("a/b.serverOptions", "{\"x\":1}", "{\"x\":1}");
        assertEquals("{\"x\":1}", mgr.getAll().get("a/b"));
        assertTrue(mgr.getNewEntries().containsKey("a/b"));
        assertNull(mgr.getNewEntries().get("a/b"), "a new path has no previous value");

        // The installed bytes are {"x":2} but the signature covers {"x":3}. The failure comes back
        // as a FailedActionException whose cause is the SignatureViolationException, and nothing
        // is stored under "c".
        final FailedActionException e = assertThrows(FailedActionException.class, () -> install("c.serverOptions", "{\"x\":2}", "{\"x\":3}"));
        assertInstanceOf(SignatureViolationException.class, e.getCause());
        assertNull(mgr.getAll().get("c"));
    }

    @Test
    public void removeSaveAndInit() throws Exception {
        install("a.serverOptions", "A", "A");
        install("b.serverOptions", "B", "B");
        mgr.removeServerOption("a");
        // "never" was never installed, so removing it adds nothing. Only "a" is listed as removed,
        // together with its old value A.
        mgr.removeServerOption("never");
        assertEquals("{a=A}", mgr.getRemovedEntries().toString(), "only present paths count as removed");
        mgr.save();

        // A second manager on the same client loads what save wrote. Because its entries come from
        // disk, it reports none of them as new.
        final ServerOptionsManager again = new ServerOptionsManager(client);
        again.init();
        assertEquals("{b=B}", again.getAll().toString());
        assertTrue(again.getNewEntries().isEmpty());
        // The client's own manager, once compiled, yields the same saved map with only b.
        assertEquals("{b=B}", client.getServerOptionsManager().compile().getAll().toString());

        // a damaged file yields an empty map, also on a re-init
        IO.writeStringToFile(client.getPathBuilder().getServerOptionsFilePath(client), "no json");
        again.init();
        assertTrue(again.getAll().isEmpty());
    }
}
