/*
 * A journaled install step for a path the installation newly created. Its journal form is the ID
 * line followed by the path line, and read parses that back. Revert deletes whatever is at the
 * path, while cleanup after success only records a regular file in the file list.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;

/**
 * Creates a file or folder that did not exist before. On revert it is deleted again.
 */
public class AddFileInstallAction extends InstallerAction {

    public static final String ID = "ADD";

    protected final String     path;

    public AddFileInstallAction(String path) {
        this.path = path;
    }

    public static AddFileInstallAction read(BufferedReader br) throws IOException {
        // Reads exactly one line, the path, matching the single parameter that getParameters
        // writes.
        return new AddFileInstallAction(br.readLine());
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { path };
    }

    @Override
    public void revert(UpdateClient c) throws RevertException, InterruptedException {
        try {
            final AbsoluteFile f = fromRelPath(c, path);
            // A path that was never created, or is already gone, is skipped, so revert can run
            // again without failing.
            if (f.exists()) {
                delete(f, c);
                logger.info("Reverted|Deleted:" + f);
            }
        } catch (CleanupException e) {
            throw new RevertException(e);
        } catch (ExtIOException e) {
            throw new RevertException(e);
        }
    }

    @Override
    public void cleanup(UpdateClient c, FileList fileList) throws CleanupException, InterruptedException {
        // With no list there is nothing for this step to record.
        if (fileList == null) {
            return;
        }
        final AbsoluteFile f = fromRelPath(c, path);
        try {
            // Folders are not listed; only a regular file is added.
            if (f.isFile()) {
                fileList.addFile(f);
            }
        } catch (IOException e) {
            throw new CleanupException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CleanupException(e);
        }
    }
}
