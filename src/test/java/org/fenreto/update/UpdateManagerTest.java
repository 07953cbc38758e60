/*
 * Runs UpdateManager end to end against a ServerFixture that publishes revision 2. Each test gets
 * a new fixture and manager, with the client starting at revision 1. Most tests trigger a check
 * and wait for it, then use fx.differences(2) to compare the app directory with revision 2. An
 * empty list means it matches. tearDown stops the interval checker and waits for any running
 * update before closing the fixture, so no update thread outlives its server.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateController;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updateserver.ServerFixture;

/** UpdateManager with its clients and handlers against the update server stand-in. */
public class UpdateManagerTest {
    private ServerFixture fx;
    private UpdateManager um;

    @BeforeEach
    public void setUp() throws Exception {
        fx = new ServerFixture();
        // The settings file is written before JsonConfig.create runs. It turns off asking before
        // an install, sets the exit countdown to 0 and sets the interval to 300.
        IO.writeStringToFile(new File(fx.appDir, "cfg/" + UpdateSettings.class.getName() + ".json"), "{\"doAskMeBeforeInstallingAnUpdateEnabled\":false,\"countdownForInstallUpdatesOnExitBubble\":0,\"updateInterval\":300}");
        um = new UpdateManager(JsonConfig.create(UpdateSettings.class), false);
        um.setRestartEnabled(false);
        // Starting at revision 1 makes the fixture's revision 2 an available update.
        um.getClient().writeRevision(1);
    }

    @AfterEach
    public void tearDown() throws Exception {
        um.stopIntervalChecker();
        um.waitForUpdate();
        fx.close();
    }

    private void check() throws InterruptedException {
        // Passing true is the check that installs right away, as in
        // updateBeforeLaunchInstallsAtOnce. The running-application test below passes false
        // instead.
        um.runUpdateCheck(true);
        um.waitForUpdate();
    }

    @Test
    public void updateBeforeLaunchInstallsAtOnce() throws Exception {
        check();
        assertEquals(Collections.emptyList(), fx.differences(2));
        assertEquals(2, um.getClient().readSuperRevision().getId());
        assertFalse(um.hasPendingUpdates());
    }

    @Test
    public void packageStaysPendingWhileLaunchedAndUpdateOnExitInstallsIt() throws Exception {
        // With the application marked as running, the downloaded package is only stored as
        // pending, not installed.
        um.setLaunchState(LaunchState.JD_RUNNING);
        um.setHandler(UpdateController.getInstance());
        // Wires the controller back to this manager with its settings, app id and the "JDU" name,
        // the way a running application would.
        UpdateController.getInstance().setHandler(um, um.getSettings(), um.getAppID(), "JDU");
        // what the interval checker of the running application runs
        um.runUpdateCheck(false);
        um.waitForUpdate();
        final List<AWFUpdatePackage> pending = um.getClient().getAWFFilesToInstall();
        assertEquals(1, pending.size());
        assertTrue(pending.get(0).getFile().getName().matches("package_\\d+\\.awf"));
        assertTrue(new File(pending.get(0).getFile() + ".info").isFile());
        assertEquals(2, pending.get(0).getdRev());
        // The super revision stays 1 while the revision is already 2: the package is downloaded
        // but its files are not yet replaced, as the differences check below confirms.
        assertEquals(1, um.getClient().readSuperRevision().getId());
        assertEquals(2, um.getClient().readRevision().getId());
        assertFalse(fx.differences(2).isEmpty());
        final InstallLog log = um.createAWFInstallLog();
        // The install log sorts the pending changes: the jar needs a restart, while readme.txt can
        // be replaced directly.
        assertTrue(log.getModifiedRestartRequiredFiles().contains("lib/app.jar"));
        assertTrue(log.getModifiedDirects().contains("readme.txt"));

        // the next start, in update-on-exit mode: finish() installs the pending package (the settings' countdown is 0)
        final UpdateManager onExit = new UpdateManager(JsonConfig.create(UpdateSettings.class), true);
        onExit.finish(true);
        assertEquals(Collections.emptyList(), fx.differences(2));
        assertEquals(2, onExit.getClient().readSuperRevision().getId());
        assertFalse(onExit.hasPendingClientUpdates());
    }

    @Test
    public void intervalCheckerFindsTheNewRevision() throws Exception {
        um.setLaunchState(LaunchState.JD_RUNNING);
        um.setHandler(UpdateController.getInstance());
        // headless, the checker waits at least an hour after the last check: that one lies two hours back
        final Field latest = UpdateManager.class.getDeclaredField("latestUpdateCheck");
        latest.setAccessible(true);
        latest.setLong(um, System.currentTimeMillis() - 2 * 60 * 60 * 1000l);
        um.startIntervalChecker();
        // Polls every 100 ms for up to 30 seconds until a pending package appears. The assertion
        // after the loop also catches the timeout case.
        final long end = System.currentTimeMillis() + 30000;
        while (um.getClient().getAWFFilesToInstall().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, um.getClient().readRevision().getId());
    }

    @Test
    public void installAndRemoveExtension() throws Exception {
        final File ext = new File(fx.appDir, "extensions/ext1/ext.txt");
        // the server has no "nope": it is not recorded as installed
        um.installExtension("ext1", "nope");
        assertTrue(ext.isFile());
        assertTrue(um.isExtensionInstalled("ext1"));
        assertFalse(um.isExtensionInstalled("nope"));
        um.uninstallExtension("ext1");
        assertFalse(ext.exists());
        assertFalse(um.isExtensionInstalled("ext1"));
        assertEquals(Collections.emptyList(), fx.differences(2));
    }

    @Test
    public void retryWithFullJarsAfterFailedMerge() throws Exception {
        // The installed jar is replaced with text that is not a zip, so a diff cannot be applied
        // to it. The check must still reach revision 2.
        IO.writeStringToFile(new File(fx.appDir, "lib/app.jar"), "no jar");
        check();
        assertEquals(Collections.emptyList(), fx.differences(2));
        assertFalse(um.hasPendingUpdates());
    }

    /** the new updater's main: passes the selftest by writing "OK" into <root>/<relPath> */
    public static class SelfTestMain {
        public static void main(String[] args) throws IOException {
            // args[2] is the root and args[1] is the relative report path. Writing "OK" there is
            // what counts as a passed selftest.
            final File report = new File(args[2], args[1]);
            report.getParentFile().mkdirs();
            final FileOutputStream out = new FileOutputStream(report);
            out.write("OK".getBytes("UTF-8"));
            out.close();
        }
    }

    @Test
    public void selfUpdateIsTestedThenTakenOver() throws Exception {
        final File jar = new File(fx.dataDir, "JDU/1/FenreTo.jar");
        final String name = SelfTestMain.class.getName().replace('.', '/') + ".class";
        // Builds the published updater jar from a manifest whose Main-Class is SelfTestMain, plus
        // that class's bytes read from the test classpath, so the new updater can actually start
        // and pass its selftest.
        IO.writeToFile(jar, TestClients.zip(true, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nMain-Class: " + SelfTestMain.class.getName() + "\r\n", //
                name, IO.readStream(getClass().getClassLoader().getResourceAsStream(name))));
        check();
        // After takeover, the app directory's FenreTo.jar has the same content as the published
        // jar.
        assertEquals(IO.readFileToString(jar), IO.readFileToString(new File(fx.appDir, "FenreTo.jar")));
        assertTrue(new File(fx.appDir, "update/versioninfo/JDU/superrevision.json").isFile());
        assertFalse(um.hasPendingSelfupdate());
        assertEquals(Collections.emptyList(), fx.differences(2));
    }

    /** an application handler that agrees to everything and records the failures */
    private List<Exception> recordFailures() {
        final List<Exception> failures = new ArrayList<Exception>();
        um.setHandler((UpdateCallbackInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UpdateCallbackInterface.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("handleException")) failures.add((Exception) args[0]);
                // handleException calls are recorded. Every boolean method answers true and every
                // other method returns null.
                return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        }));
        return failures;
    }

    @Test
    public void failureGoesToTheHandler() throws Exception {
        // With the server stopped before the check, the request fails. The handler must get
        // exactly one TransportException, and the revision stays 1.
        fx.server.stop();
        final List<Exception> failures = recordFailures();
        check();
        assertEquals(1, failures.size());
        assertTrue(failures.get(0) instanceof TransportException, failures.toString());
        assertEquals(1, um.getClient().readRevision().getId());
    }

    @Test
    public void failedSelftestKeepsTheOldUpdater() throws Exception {
        // an updater that cannot start
        ServerFixture.jar(new File(fx.dataDir, "JDU/1/FenreTo.jar"), "a.txt", "no main class");
        check();
        assertFalse(new File(fx.appDir, "FenreTo.jar").exists());
        assertFalse(new File(fx.appDir, "tmp/update/self/JDU").exists());
        assertFalse(um.hasPendingSelfupdate());
        assertEquals(-1, new SelfUpdateClient(um.getClient(), um).superReadRevision().getId());
    }
}
