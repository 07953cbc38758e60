package org.jalvirix.updatesys.client.install;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

/**
 * One reversible step of an installation. The journal stores it as lines: getID(), then
 * getParameters() in order.
 */
public abstract class InstallerAction {

    /**
     * Used until setLogger replaces it.
     */
    protected LogInterface logger = LoggerFactory.getDefaultLogger();

    public InstallerAction setLogger(LogInterface logger) {
        // Returns this so the call can be chained after the constructor.
        this.logger = logger;
        return this;
    }

    /**
     * The first journal line of the step, e.g. "ADD" for AddFileInstallAction.
     */
    public abstract String getID();

    /**
     * Written one per line after the id, so a parameter must not contain a line break. The reader
     * takes them back in this order.
     */
    public abstract String[] getParameters();

    /**
     * undoes the step after a failure
     */
    public abstract void revert(UpdateClient c) throws RevertException, InterruptedException;

    /**
     * removes what the step kept for a revert, after success; fileList may be null
     */
    public abstract void cleanup(UpdateClient c, FileList fileList) throws CleanupException, InterruptedException;

    /**
     * Also used by revert, which wraps this exception again.
     */
    protected AbsoluteFile fromRelPath(UpdateClient c, String relPath) throws CleanupException {
        try {
            return c.convertRelPath(relPath);
        } catch (InstallException e) {
            throw new CleanupException(e);
        }
    }

    protected void delete(AbsoluteFile f, UpdateClient c) throws ExtIOException, InterruptedException {
        delete(f, c, null);
    }

    /**
     * Deletes a file or a whole folder, children first, telling cb about each removed file.
     */
    protected void delete(AbsoluteFile f, UpdateClient c, DeleteCallback cb) throws ExtIOException, InterruptedException {
        c.deleteFileOrFolderRecursive(f, cb, false);
    }

    @Override
    public String toString() {
        // e.g. "ADD[lib/a.jar]".
        return getID() + java.util.Arrays.toString(getParameters());
    }
}
