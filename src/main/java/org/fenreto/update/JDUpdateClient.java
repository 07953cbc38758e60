package org.fenreto.update;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.fenreto.updatev2.InstallLog;

/**
 * The application's update client. Downloaded packages are kept pending in tmp/update until the
 * application is not running; readRevision() counts them in, so the server builds the next package
 * on top of them, while the super revision is what is really installed.
 */
public class JDUpdateClient extends UpdateClient {

    /**
     * Volatile: set and read by different threads.
     */
    private volatile boolean     updaterCheckEnabled;
    private volatile int         forcedDestRevision = -1;
    /**
     * Replaced whole after each install, never changed in place here.
     */
    private volatile InstallLog  installLog         = new InstallLog();

    public JDUpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(setup, builder);
    }

    /**
     * @return this application's pending packages, oldest first
     */
    public List<AWFUpdatePackage> getAWFFilesToInstall() {
        final List<AWFUpdatePackage> ret = new ArrayList<AWFUpdatePackage>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        final File[] files = Application.getTempResource("update").listFiles();
        if (files == null) return ret;
        for (final File file : files) {
            final String name = file.getName();
            // sidecars of installed or deleted packages
            if ((name.endsWith(".awf.info") || name.endsWith(".awf.download.json")) && !new File(file.getParentFile(), name.substring(0, name.indexOf(".awf") + 4)).exists()) {
                // The deleted sidecar does not end in ".awf", so the next check skips it.
                file.delete();
            }
            final File infoFile = new File(file.getAbsolutePath() + ".info");
            // Only regular .awf files that have an .info sidecar are candidates; folders such as
            // the self-update working directory fail isFile.
            if (!file.isFile() || !name.endsWith(".awf") || !infoFile.isFile()) continue;
            try {
                final Info info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>(Info.class) {
                });
                // Packages of other app ids in the same folder are neither listed nor deleted.
                if (getSetup().getApplicationIdentifier().equals(info.getAppID())) {
                    ret.add(new AWFUpdatePackage(file, info.getSourceRevision(), info.getDestRevision(), info.isEncrypted(), info.isExtracted()));
                }
            } catch (Exception e) {
                // a package without readable info cannot be installed
                getLogger().log(e);
            }
        }
        // Ascending by destination revision, compared without subtraction so nothing overflows;
        // equal revisions keep listing order because the sort is stable. Example: 105, 103 gives
        // 103, 105.
        Collections.sort(ret, new Comparator<AWFUpdatePackage>() {
            @Override
            public int compare(AWFUpdatePackage a, AWFUpdatePackage b) {
                return a.getdRev() < b.getdRev() ? -1 : a.getdRev() == b.getdRev() ? 0 : 1;
            }
        });
        return ret;
    }

    /**
     * The installed revision plus pending packages.
     */
    @Override
    public Revision readRevision() throws ExtIOException {
        // Example: installed 100, pending packages to 103 and 105 gives 105; with none pending it
        // is 100.
        int rev = readSuperRevision().getId();
        // Each call lists the folder again, so a finished download counts at once, and orphan
        // sidecars are deleted as a side effect.
        for (final AWFUpdatePackage p : getAWFFilesToInstall()) {
            rev = Math.max(rev, p.getdRev());
        }
        return new Revision(rev);
    }

    /**
     * The installed revision without pending packages. Until the first package install wrote it,
     * the client's plain revision file holds it.
     */
    public Revision readSuperRevision() throws ExtIOException {
        final File file = getSuperRevisionFile();
        if (!file.isFile()) return super.readRevision();
        return readRevisionFile(file);
    }

    public void writeSuperRevision(int rev) throws ExtIOException {
        writeRevisionFile(this, getSuperRevisionFile(), rev);
    }

    private File getSuperRevisionFile() {
        // Next to revision.json, i.e. <install root>/update/versioninfo/<app
        // id>/superrevision.json.
        return new File(getPathBuilder().getRevisionFile(this).getParentFile(), "superrevision.json");
    }

    static Revision readRevisionFile(File file) throws ExtIOException {
        try {
            return JSonStorage.restoreFromString(IO.readFileToString(file), new TypeRef<Revision>(Revision.class) {
            });
        } catch (IOException e) {
            // A read or parse failure of the local file is reported as a LOCAL ExtIOException.
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    static void writeRevisionFile(UpdateClient client, File file, int rev) throws ExtIOException {
        // The parent is created first, since versioninfo may not exist before the first write.
        client.getFileSystem().mkdirs(file.getParentFile());
        client.getFileSystem().secureWrite(file, JSonStorage.serializeToJson(new Revision(rev)).getBytes(UTF8), true);
    }

    /**
     * -1: the server picks the newest revision.
     */
    public void forceDestRevision(int rev) {
        forcedDestRevision = rev;
    }

    /**
     * A forced destination revision replaces the newest one the server offered; the package is
     * then asked for that revision.
     */
    @Override
    public void runUpdateCheck() throws InterruptedException, TransportException, ServerLockedException, LastChanceException {
        super.runUpdateCheck();
        // The volatile is read once, so the check and the set use the same value.
        final int forced = forcedDestRevision;
        // Without an offered update there is nothing to redirect.
        if (forced >= 0 && getUpdate() != null) {
            getUpdate().setDestRevision(forced);
        }
    }

    public boolean isUpdaterCheckEnabled() {
        return updaterCheckEnabled;
    }

    public void setUpdaterCheckEnabled(boolean b) {
        updaterCheckEnabled = b;
    }

    public void setLaunchState(LaunchState state) {
        getLogger().info("Launch state " + state);
    }

    /**
     * @return the files changed by the last package installation
     */
    public InstallLog getInstallLog() {
        return installLog;
    }

    @Override
    public void runPackageInstallation(File pkg, boolean extracted) throws InstallException {
        // The log is replaced only after super returns, so an InstallException keeps the previous
        // log.
        super.runPackageInstallation(pkg, extracted);
        installLog = createInstallLog(this, pkg);
    }

    /**
     * Static and package-level, so SelfUpdateClient builds its pending logs the same way.
     */
    static InstallLog createInstallLog(UpdateClient client, File pkg) {
        final InstallLog log = new InstallLog();
        log.getSourcePackages().add(pkg);
        // Must follow the installation directly: getLastInstalledFiles describes the client's last
        // install.
        for (final String path : client.getLastInstalledFiles()) {
            log.add(path);
        }
        return log;
    }
}
