package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.MessageDigest;
import java.util.TreeMap;

import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A package that fails part way: its installation is reverted. */
public class UpdateClientInstallTest {
    private static final String OPTIONS = "{\"maxConnections\":4}";
    private File                root;
    private UpdateClient        client;

    @BeforeEach
    public void setUp() throws Exception {
        root = TestClients.newRoot();
        client = TestClients.client();
        // revision 1
        IO.writeStringToFile(new File(root, "a.txt"), "A1");
        IO.writeStringToFile(new File(root, "keep.txt"), "K");
        IO.writeStringToFile(new File(root, "old.txt"), "O");
        IO.writeStringToFile(new File(root, "olddir/x.txt"), "X");
        IO.writeToFile(new File(root, "lib/app.jar"), TestClients.zip(true, "META-INF/MANIFEST.MF", "V: 1\r\n", "app/Main.class", "M1", "app/Old.class", "OLD"));
        client.writeRevision(1);
    }

    @AfterEach
    public void tearDown() {
        System.clearProperty("application.root");
    }

    /** package 1 -> 2; jarDiff replaces the jar diff, signature the server option's signature */
    private File pkg(String jarDiff, String signature) throws Exception {
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest(OPTIONS.getBytes("UTF-8"));
        if (signature == null) {
            signature = UpdateSignature.sign(TestClients.KEYS.getPrivate(), 2, "settings.serverOptions", sha);
        }
        final Object diff = jarDiff != null ? jarDiff : TestClients.zip(true, "META-INF/MANIFEST.MF", "V: 2\r\n", "app/Main.class", "M2", "app/New.class", "NEW", //
                "app/Old.class.removed", "{\"path\":\"app/Old.class\",\"mode\":\"FILE\"}");
        final File ret = new File(root, "tmp/update/2.awf");
        IO.writeToFile(ret, TestClients.zip(false, //
                "package.json", "{\"appID\":\"TestApp\",\"sourceRevision\":1,\"destRevision\":2,\"signatures\":{\"serveroptions/settings.serverOptions\":\"" + signature + "\"}}", //
                "removed/old.txt", "{\"path\":\"old.txt\",\"mode\":\"FILE\"}", //
                "removed/olddir", "{\"path\":\"olddir\",\"mode\":\"RECURSIVE\"}", //
                "files/a.txt", "A2", //
                "files/new/dir/n.txt", "N", //
                "jardiff/lib/app.jar", diff, //
                "serveroptions/settings.serverOptions", OPTIONS));
        return ret;
    }

    @Test
    public void aBrokenJarDiffRevertsAllAndAsksForFullJars() throws Exception {
        final TreeMap<String, String> before = TestClients.snapshot(root);
        final InstallException e = assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg("no zip", null), false));
        assertNotNull(Exceptions.getInstanceof(e, JarMergeException.class));
        // removed and changed files came first and are back now
        assertEquals(before, TestClients.snapshot(root));
        assertEquals(1, client.readRevision().getId());
        assertNull(client.getServerOptionsManager().getAll().get("settings"));
        assertFalse(client.retry(e).isJarDiffEnabled());
        assertNull(client.retry(new InstallException(client, "other")));
    }

    @Test
    public void aBadSignatureChangesNothing() throws Exception {
        final TreeMap<String, String> before = TestClients.snapshot(root);
        final byte[] otherSha = MessageDigest.getInstance("SHA-256").digest("other".getBytes("UTF-8"));
        final String wrong = UpdateSignature.sign(TestClients.KEYS.getPrivate(), 2, "settings.serverOptions", otherSha);
        final InstallException e = assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg(null, wrong), false));
        assertNotNull(Exceptions.getInstanceof(e, SignatureViolationException.class));
        assertEquals(before, TestClients.snapshot(root));
        assertEquals(1, client.readRevision().getId());
    }
}
