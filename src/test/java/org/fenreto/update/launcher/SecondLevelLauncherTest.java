/*
 * Starts SecondLevelLauncher.main once for the whole class in a separate JVM whose
 * application.root is a fresh temp folder, prepared with a crash log and an old user.jar, then
 * checks what that start did to the folder and how a second start behaves. start builds the java
 * command from the running JVM's home and class path. A daemon thread copies the merged output
 * into a StringBuffer, which waitFor polls for a given text. The first process lives until
 * stopFirstInstance kills it and deletes the folder.
 */
package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import updateserver.ServerFixture;

/**
 * Starts the program (SecondLevelLauncher.main, headless) in a fresh application folder, as a user
 * would, and checks what the start does to the folder and to a second start.
 */
public class SecondLevelLauncherTest {

    private static File          dir;
    private static Process       first;
    /**
     * StringBuffer is synchronized, which matters because the reader thread appends while test
     * threads search it.
     */
    private static StringBuffer  firstOutput = new StringBuffer();

    private static Process start(final StringBuffer output, final String... args) throws Exception {
        // Same JVM and class path as the tests, headless so no window opens, and application.root
        // pointing at the temp folder.
        final List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-Dapplication.root=" + dir.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), SecondLevelLauncher.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so one reader drains both; an undrained pipe can block the
        // child once its buffer fills.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    final InputStream is = p.getInputStream();
                    final byte[] buf = new byte[4096];
                    int n;
                    // read returns -1 at end of stream; the loop also stops on 0, which a blocking
                    // read only returns for an empty buffer.
                    while ((n = is.read(buf)) > 0) {
                        output.append(new String(buf, 0, n, "UTF-8"));
                    }
                } catch (final Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    private static void waitFor(final StringBuffer output, final String text) throws Exception {
        // Gives up after 60 seconds, failing with the output so far in the message.
        final long end = System.currentTimeMillis() + 60000;
        while (output.indexOf(text) < 0) {
            assertTrue(System.currentTimeMillis() < end, "no \"" + text + "\" in:\n" + output);
            Thread.sleep(100);
        }
    }

    @BeforeAll
    public static void startFirstInstance() throws Exception {
        dir = Files.createTempDirectory("launcher").toFile();
        // A file named like a JVM crash log in the root, for crashLogIsMovedIntoLogs.
        Files.write(new File(dir, "hs_err_pid4711.log").toPath(), "# A fatal error has been detected".getBytes("UTF-8"));
        // An old user.jar holding a WebLogger class entry, which the start is expected to patch.
        ServerFixture.jar(new File(dir, ".install4j/user.jar"), "org/jalvirix/install4j/WebLogger.class", "old logger");
        first = start(firstOutput);
        // Blocks until the first instance reports it is running; the jar patch may still be in
        // progress, so that test polls.
        waitFor(firstOutput, "FenreTo application running");
    }

    @AfterAll
    public static void stopFirstInstance() throws Exception {
        // Kills the process and waits for it to end before the folder it uses is deleted.
        first.destroyForcibly().waitFor();
        ServerFixture.delete(dir);
    }

    @Test
    public void crashLogIsMovedIntoLogs() throws Exception {
        assertFalse(new File(dir, "hs_err_pid4711.log").exists());
        final String[] moved = new File(dir, "logs").list();
        assertNotNull(moved);
        // The moved log keeps its name followed by a dot and a suffix, so only that prefix is
        // checked.
        assertTrue(String.join(",", moved).contains("hs_err_pid4711.log."), Arrays.toString(moved));
    }

    @Test
    public void firstStartStoresAUid() throws Exception {
        final File uid = new File(dir, "cfg/uid");
        assertTrue(uid.isFile(), firstOutput.toString());
        assertTrue(new String(Files.readAllBytes(uid.toPath()), "UTF-8").startsWith("fb_"));
    }

    @Test
    public void oldUninstallerJarIsPatched() throws Exception {
        final File userJar = new File(dir, ".install4j/user.jar");
        final long end = System.currentTimeMillis() + 30000;
        // The jar is reopened every 200 ms for up to 30 seconds until the marker entry appears;
        // the logger class entry must then still be there.
        while (true) {
            final JarFile jar = new JarFile(userJar);
            try {
                if (jar.getEntry("version29122020.txt") != null) {
                    assertNotNull(jar.getEntry("org/jalvirix/install4j/WebLogger.class"));
                    return;
                }
            } finally {
                jar.close();
            }
            assertTrue(System.currentTimeMillis() < end, firstOutput.toString());
            Thread.sleep(200);
        }
    }

    @Test
    public void secondStartHandsOverItsArgumentsAndExits() throws Exception {
        final StringBuffer output = new StringBuffer();
        final Process second = start(output, "-foo", "bar");
        // The second start has to end by itself within 60 seconds with exit code 1, and the first
        // instance has to print the arguments it received.
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), output.toString());
        assertEquals(1, second.exitValue(), output.toString());
        waitFor(firstOutput, "Arguments from a second start: [-foo, bar]");
    }
}
