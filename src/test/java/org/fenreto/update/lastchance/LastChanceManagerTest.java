/*
 * Publishes a jar built from one test class as the application's rescue jar in the fixture's data
 * folder, then checks the download route and the run route of the last-chance mechanism. One test
 * fetches the encrypted jar over HTTP, decrypts it with the server's RSA public key, and checks
 * both the round trip and that a one-bit change is refused with no output left. Two tests build an
 * UpdateManager, run LastChanceManager and check which marker file the rescue class wrote into the
 * application folder.
 */
package org.fenreto.update.lastchance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.fenreto.update.UpdateManager;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.utils.IO;
import org.jalvirix.lastchance.RescueMe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updateserver.ServerFixture;

/**
 * The rescue jar published on the stand-in server, fetched, decrypted and run.
 */
public class LastChanceManagerTest {

    private ServerFixture fixture;
    private File          published;

    @BeforeEach
    public void setUp() throws Exception {
        fixture = new ServerFixture();
        // The fixture serves this file under lastchancejar/ plus the app id, so writing it here is
        // what publishes it.
        published = new File(new File(fixture.dataDir, ServerFixture.APP_ID), "lastchance.jar");
    }

    @AfterEach
    public void tearDown() throws Exception {
        fixture.close();
    }

    /** A jar holding the given test class, as a rescue jar built against the program. */
    private void publish(final Class<?> c) throws Exception {
        // Turns the class name into its resource path, e.g. org.jalvirix.lastchance.RescueMe
        // becomes org/jalvirix/lastchance/RescueMe.class, the entry name a class loader looks for
        // in the jar.
        final String name = c.getName().replace('.', '/') + ".class";
        IO.writeToFile(published, TestClients.zip(true, name, IO.readStream(c.getClassLoader().getResourceAsStream(name))));
    }

    @Test
    public void decryptsServedJarAndRefusesTamperedOne() throws Exception {
        publish(RescueMe.class);
        final File enc = new File(fixture.root, "enc.bin");
        final File dst = new File(fixture.root, "plain.jar");
        IO.writeToFile(enc, IO.readStream(new URL(fixture.server.getBaseURL() + "lastchancejar/" + ServerFixture.APP_ID).openStream()));
        // The server gives its key as Base64 of an X.509 SubjectPublicKeyInfo, the encoding
        // X509EncodedKeySpec reads.
        final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(fixture.server.getPublicKeyBase64())));

        assertTrue(LastChance.decryptLastChanceJar(enc, dst, key));
        assertArrayEquals(Files.readAllBytes(published.toPath()), Files.readAllBytes(dst.toPath()));

        final byte[] bytes = Files.readAllBytes(enc.toPath());
        // Flips the lowest bit of the byte at offset 600; the encrypted file must be longer than
        // 600 bytes for this index to exist.
        bytes[600] ^= 1;
        Files.write(enc.toPath(), bytes);
        assertFalse(LastChance.decryptLastChanceJar(enc, dst, key));
        // The first call wrote plain.jar, so this also shows that a refused decryption removes an
        // existing output.
        assertFalse(dst.exists());
    }

    private void runLastChance() throws Exception {
        // The update manager hands its clients to the LastChanceManager, as at a program start.
        new UpdateManager(JsonConfig.create(UpdateSettings.class), false);
        LastChanceManager.getInstance().run();
    }

    @Test
    public void runsRescueMe() throws Exception {
        publish(RescueMe.class);
        runLastChance();
        assertTrue(new File(fixture.appDir, "rescued-by-rescueme.txt").isFile());
    }

    @Test
    public void runsLastChanceInterfacesWhenNoRescueMe() throws Exception {
        publish(RescueTask.class);
        runLastChance();
        // The jar holds no RescueMe, so the manager takes the LastChanceInterface route, which
        // passes the root folder as first argument.
        assertTrue(new File(fixture.appDir, "rescued-by-interface.txt").isFile());
    }
}
