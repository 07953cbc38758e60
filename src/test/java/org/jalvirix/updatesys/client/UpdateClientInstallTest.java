/*
 * Builds a signed update package from revision 1 to 2 by hand and checks that installing it either
 * fails without touching the application folder or reverts every change it made. setUp writes
 * revision 1: plain files, a folder and lib/app.jar. pkg assembles the .awf zip with package.json,
 * per-entry signatures, removals, new and changed files, a jar diff and a signed server option.
 * Each test compares a snapshot from before the install with one after and checks that the
 * revision is still 1.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    /**
     * Content of the server option; its SHA-256 is what the option's signature covers.
     */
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

    /** package 1 -> 2, its file entries signed with key; jarDiff replaces the jar diff, signature the server option's signature */
    private File pkg(PrivateKey key, String jarDiff, String signature) throws Exception {
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest(OPTIONS.getBytes("UTF-8"));
        if (signature == null) {
            // By default the option is signed correctly with the trusted key; a signature passed
            // in replaces it, e.g. one over a different hash.
            signature = UpdateSignature.sign(TestClients.KEYS.getPrivate(), 2, "settings.serverOptions", sha);
        }
        // The default diff brings app.jar to version 2: it changes Main, adds New and removes Old
        // through a .removed entry.
        final Object diff = jarDiff != null ? jarDiff : TestClients.zip(true, "META-INF/MANIFEST.MF", "V: 2\r\n", "app/Main.class", "M2", "app/New.class", "NEW", //
                "app/Old.class.removed", "{\"path\":\"app/Old.class\",\"mode\":\"FILE\"}");
        // Name/content pairs: two removals, a changed and a new file, then the jar diff.
        final List<Object> entries = new ArrayList<Object>(Arrays.asList("removed/old.txt", "{\"path\":\"old.txt\",\"mode\":\"FILE\"}", //
                "removed/olddir", "{\"path\":\"olddir\",\"mode\":\"RECURSIVE\"}", //
                "files/a.txt", "A2", //
                "files/new/dir/n.txt", "N", //
                "jardiff/lib/app.jar", diff));
        String signatures = "\"serveroptions/settings.serverOptions\":\"" + signature + "\"";
        for (int i = 0; i < entries.size(); i += 2) {
            final Object data = entries.get(i + 1);
            final byte[] bytes = data instanceof byte[] ? (byte[]) data : ((String) data).getBytes("UTF-8");
            // Each signature covers revision 2, the entry name and the SHA-256 of its bytes, so an
            // untrusted key invalidates every file entry at once.
            signatures += ",\"" + entries.get(i) + "\":\"" + UpdateSignature.sign(key, 2, (String) entries.get(i), MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"";
        }
        // package.json goes first, names app TestApp as newRoot's Setup does, and declares
        // revisions 1 to 2.
        entries.addAll(0, Arrays.asList("package.json", "{\"appID\":\"TestApp\",\"sourceRevision\":1,\"destRevision\":2,\"signatures\":{" + signatures + "}}"));
        // The option entry is added only now; its signature was already written with the trusted
        // key above rather than the per-entry key.
        entries.addAll(Arrays.asList("serveroptions/settings.serverOptions", OPTIONS));
        // Written under tmp/, which snapshot skips, so creating the package does not disturb the
        // before/after comparison.
        final File ret = new File(root, "tmp/update/2.awf");
        IO.writeToFile(ret, TestClients.zip(false, entries.toArray()));
        return ret;
    }

    @Test
    public void aBrokenJarDiffRevertsAllAndAsksForFullJars() throws Exception {
        final TreeMap<String, String> before = TestClients.snapshot(root);
        // The "no zip" jar diff cannot be read as a jar, so the install throws with a
        // JarMergeException in its cause chain.
        final InstallException e = assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg(TestClients.KEYS.getPrivate(), "no zip", null), false));
        assertNotNull(Exceptions.getInstanceof(e, JarMergeException.class));
        // removed and changed files came first and are back now
        assertEquals(before, TestClients.snapshot(root));
        assertEquals(1, client.readRevision().getId());
        // The server option from the failed package is not kept either.
        assertNull(client.getServerOptionsManager().getAll().get("settings"));
        // retry for a jar-merge failure gives an object whose jar diffs are off, so the next
        // attempt asks for full jars; for an unrelated failure it returns null.
        assertFalse(client.retry(e).isJarDiffEnabled());
        assertNull(client.retry(new InstallException(client, "other")));
    }

    @Test
    public void aBadSignatureChangesNothing() throws Exception {
        final TreeMap<String, String> before = TestClients.snapshot(root);
        final byte[] otherSha = MessageDigest.getInstance("SHA-256").digest("other".getBytes("UTF-8"));
        // Made with the trusted key but over the hash of "other", so only the option's content
        // check can fail.
        final String wrong = UpdateSignature.sign(TestClients.KEYS.getPrivate(), 2, "settings.serverOptions", otherSha);
        final InstallException e = assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg(TestClients.KEYS.getPrivate(), null, wrong), false));
        assertNotNull(Exceptions.getInstanceof(e, SignatureViolationException.class));
        assertEquals(before, TestClients.snapshot(root));
        assertEquals(1, client.readRevision().getId());
    }

    @Test
    public void aPackageSignedWithAnotherKeyChangesNothing() throws Exception {
        final TreeMap<String, String> before = TestClients.snapshot(root);
        final KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
        other.initialize(2048);
        // Every file entry is signed with a fresh key that Setup does not trust, while the option
        // signature still uses the trusted key.
        final InstallException e = assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg(other.generateKeyPair().getPrivate(), null, null), false));
        assertNotNull(Exceptions.getInstanceof(e, SignatureViolationException.class));
        assertEquals(before, TestClients.snapshot(root));
        assertEquals(1, client.readRevision().getId());
    }
}
