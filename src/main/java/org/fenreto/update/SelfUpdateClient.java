package org.fenreto.update;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.os.CrossSystem;
import org.fenreto.updatev2.InstallLog;

/**
 * Updates the updater itself (app id "JDU"). A new updater is installed into the working directory
 * tmp/update/self/JDU, which keeps a full copy of it for the next delta. It stays pending there until
 * finishSelfUpdate has started it as a selftest and copied its files into the application root.
 */
public class SelfUpdateClient extends UpdateClient {

    private static final String APP_ID = "JDU";
    private final UpdateManager um;

    public SelfUpdateClient(JDUpdateClient client, UpdateManager um) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        // Shares the application client's builder and, through the proxy, its setup.
        super(createSetup(client.getSetup()), client.getBuilder());
        this.um = um;
    }

    /**
     * The application's setup (server, key, namespace) under the updater's app id.
     */
    private static Setup createSetup(final Setup setup) {
        // Every Setup method is forwarded to the application's setup except the app id, so methods
        // added to Setup forward without change here.
        return (Setup) Proxy.newProxyInstance(Setup.class.getClassLoader(), new Class<?>[] { Setup.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Matched by name only, so any overload with this name also returns APP_ID.
                if ("getApplicationIdentifier".equals(method.getName())) return APP_ID;
                try {
                    // args is null for methods without parameters, which Method.invoke accepts.
                    return method.invoke(setup, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped, so callers get the Setup method's own exception rather than a
                    // reflection wrapper.
                    throw e.getCause();
                }
            }
        });
    }

    public File getWorkingDirectory() {
        return Application.getTempResource("update/self/" + APP_ID);
    }

    @Override
    public File getInstallRoot() {
        // Installs therefore go to the working directory, never directly into the application
        // root.
        return getWorkingDirectory();
    }

    /**
     * The updater revision in the application root, i.e. without a pending self-update.
     */
    public Revision superReadRevision() throws ExtIOException {
        final File file = getSuperRevisionFile();
        // -1 while no updater has ever been taken over into the root.
        return file.isFile() ? JDUpdateClient.readRevisionFile(file) : new Revision(-1);
    }

    private File getSuperRevisionFile() {
        // In the application root, so it outlives cleanupTmp, unlike the working directory's
        // revision.
        return Application.getResource("update/versioninfo/" + APP_ID + "/superrevision.json");
    }

    private File getPendingFile() {
        // Next to the working revision, so cleanupTmp deletes it together with the working
        // directory.
        return new File(getPathBuilder().getRevisionFile(this).getParentFile(), "pending.json");
    }

    /**
     * @return the install logs of self-updates installed into the working directory but not yet
     *         taken over into the root
     */
    public List<InstallLog> getPendingLogList() throws ExtIOException {
        final File file = getPendingFile();
        if (!file.isFile()) return new ArrayList<InstallLog>();
        try {
            return JSonStorage.restoreFromString(IO.readFileToString(file), new TypeRef<ArrayList<InstallLog>>() {
            });
        } catch (IOException e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    public boolean hasPendingUpdate() {
        // A read failure is logged and counts as nothing pending.
        try {
            return getPendingLogList().size() > 0;
        } catch (ExtIOException e) {
            getLogger().log(e);
            return false;
        }
    }

    @Override
    public void runPackageInstallation(File pkg, boolean extracted) throws InstallException {
        // Recorded only after a successful install, one log per package, in install order.
        super.runPackageInstallation(pkg, extracted);
        try {
            final List<InstallLog> pending = getPendingLogList();
            pending.add(JDUpdateClient.createInstallLog(this, pkg));
            getFileSystem().secureWrite(getPendingFile(), JSonStorage.serializeToJson(pending).getBytes(UTF8), true);
        } catch (ExtIOException e) {
            // Failing to record fails the install, so no package sits in the working directory
            // unrecorded and silently.
            throw new InstallException(this, e);
        }
    }

    /**
     * Validates the pending updater by a selftest run, takes its files over into the root and
     * restarts with -afterupdate (unless restarts are disabled).
     */
    public void finishSelfUpdate() throws SelfUpdateException, InterruptedException {
        final File work = getWorkingDirectory();
        final File root = Application.getResource("");
        final int dest;
        try {
            final List<InstallLog> pending = getPendingLogList();
            // Nothing pending: no selftest, no copy, no restart.
            if (pending.isEmpty()) return;
            // The selftest runs before any file is copied, so a failing updater leaves the root
            // untouched.
            runSelfTest(work, root);
            // Logs are applied in install order, so a later package's version of a path wins.
            for (final InstallLog log : pending) {
                for (final String path : log.getModifiedFiles()) {
                    takeOver(new File(work, path), new File(root, path));
                }
            }
            // readRevision reads the working directory's revision. It is written to the root only
            // after every file is copied, and pending.json goes last, so an abort before that
            // leaves the takeover pending.
            dest = readRevision().getId();
            JDUpdateClient.writeRevisionFile(this, getSuperRevisionFile(), dest);
            getFileSystem().deleteFileIfExists(getPendingFile());
        } catch (IOException e) {
            throw new SelfUpdateException("Could not install the updater: " + e.getMessage(), e);
        }
        getLogger().info("Updater updated to revision " + dest);
        // Restart only after the revision is written, so the restarted updater reads the new one.
        if (um.isRestartEnabled()) {
            try {
                um.start(root, work, "-afterupdate");
            } catch (IOException e) {
                throw new SelfUpdateException("Restart failed", e);
            }
        }
    }

    /**
     * Starts the new updater in its folder with -selftest; it writes "OK" or "FAILED: reason" into
     * the report file.
     */
    private void runSelfTest(File work, File root) throws IOException, SelfUpdateException, InterruptedException {
        // The millisecond suffix keeps reports apart; the test gets the relative path and,
        // separately, the absolute root.
        final String relPath = "tmp/selftest_" + System.currentTimeMillis();
        final File report = new File(root, relPath);
        // the selftest checks for updates, so it needs the application's server and key
        final File setup = Application.getResource("cfg/updateclient/Setup.json");
        if (setup.isFile()) {
            // Overwrites any Setup.json the package brought into the working directory.
            takeOver(setup, new File(work, "cfg/updateclient/Setup.json"));
        }
        final File jar = new File(work, um.getJarName() == null ? "FenreTo.jar" : um.getJarName());
        if (!jar.isFile()) throw new SelfUpdateException("Selftest failed: missing " + jar);
        final List<String> call = Arrays.asList(CrossSystem.getJavaBinary(), "-jar", jar.getAbsolutePath(), "-selftest", relPath, root.getAbsolutePath());
        getLogger().info("Selftest: " + call);
        final Process process = um.runExeAsynch(call, work);
        // An interrupt while waiting ends the child through the finally, then propagates.
        try {
            // the selftest ends itself after 5 minutes at the latest
            process.waitFor();
        } finally {
            process.destroy();
        }
        // No file means "no report"; trim lets "OK" followed by a newline pass.
        final String result = report.isFile() ? IO.readFileToString(report).trim() : "no report";
        // Deleted before the check, so a failed test leaves no report behind.
        report.delete();
        // Only exactly "OK" passes; "FAILED: x" becomes "Selftest failed: FAILED: x".
        if (!"OK".equals(result)) throw new SelfUpdateException("Selftest failed: " + result);
    }

    /**
     * Copies src over dst through a temp file and a rename, so a running jar is replaced, not
     * overwritten; a missing src means the update removed the path.
     */
    private static void takeOver(File src, File dst) throws IOException {
        if (src.isFile()) {
            dst.getParentFile().mkdirs();
            // A sibling in the same folder, e.g. lib/a.jar.selfupdate, so the move is a rename on
            // one file system.
            final File tmp = new File(dst.getPath() + ".selfupdate");
            java.nio.file.Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!src.exists() && dst.exists()) {
            Files.deleteRecursiv(dst);
        }
    }

    /**
     * Drops the working directory, so the next self-update starts from a full package.
     */
    public void cleanupTmp() throws ExtIOException {
        try {
            // Without a working directory there is nothing to delete.
            if (getWorkingDirectory().exists()) Files.deleteRecursiv(getWorkingDirectory());
        } catch (IOException e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    /**
     * Runs in the restarted updater (-afterupdate).
     */
    public void onSelfUpdateSuccessful() throws ExtIOException, InterruptedException {
        getLogger().info("Self-update successful, updater revision " + superReadRevision().getId());
        // Only warned; the pending logs stay for the next finishSelfUpdate.
        if (hasPendingUpdate()) getLogger().warning("Self-update still pending: " + getPendingLogList());
    }
}
