/*
 * Records that an existing client file was replaced, keeping two relative paths: where the backup
 * copy lies and where it must be put back. read rebuilds the action from two lines in the same
 * order that getParameters returns them. revert resolves both paths against the update client,
 * deletes whatever now sits at the destination, creates its parent folder and moves the backup
 * there. cleanup instead deletes the backup, and when given a file list it removes each deleted
 * sub-file from the list and adds the destination if it exists. Failures are rewrapped as
 * RevertException or CleanupException.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

/**
 * changes a file on the client. On revert, the backup file is moved back to the destination position.
 */
public class ReplaceExistingFileInstallAction extends InstallerAction {

    /**
     * Constant returned by getID for this kind of action.
     */
    public static final String ID = "MODIFY";

    /**
     * Relative path of the backup copy, resolved with fromRelPath whenever it is used.
     */
    protected final String     backup;

    /**
     * Relative path of the destination the backup is moved back to; the constructor calls it
     * destination.
     */
    protected final String     restore;

    public ReplaceExistingFileInstallAction(String backup, String destination) {
        this.backup = backup;
        this.restore = destination;
    }

    public static ReplaceExistingFileInstallAction read(BufferedReader br) throws IOException {
        // Java evaluates arguments left to right, so the first line read is the backup and the
        // second the destination, matching getParameters. At end of stream readLine yields null,
        // so short input gives null paths.
        return new ReplaceExistingFileInstallAction(br.readLine(), br.readLine());
    }

    public String getBackup() {
        return backup;
    }

    public String getRestore() {
        return restore;
    }

    @Override
    public void revert(UpdateClient updateClient) throws RevertException, InterruptedException {
        AbsoluteFile src, dst;
        try {
            // Path resolution fails with CleanupException, which is rewrapped so revert only
            // throws RevertException or InterruptedException.
            src = fromRelPath(updateClient, getBackup());
            dst = fromRelPath(updateClient, getRestore());
        } catch (CleanupException e) {
            throw new RevertException(e);
        }
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);
        // Without a backup there is nothing to restore, so revert fails before touching the
        // destination.
        if (!src.exists()) throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        try {
            // The current destination is removed first so the backup can take its place.
            if (dst.exists()) {
                delete(dst, updateClient);
                logger.info("Deleted|Destination:" + dst);
            }
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        } catch (RuntimeException e) {
            // Runtime failures are wrapped too, so callers get one exception type for a failed
            // delete.
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        }
        final FileAccessHandler fileSystem = updateClient.getFileSystem();
        try {
            // The parent folder is created before the move, so the move does not fail for lack of
            // it.
            fileSystem.mkdirs(dst.getParentFile());
            fileSystem.moveFile(src, dst, false);
            logger.info("Reverted|" + dst);

        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        } catch (RuntimeException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        // Same order that read expects: backup first, then destination.
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(final UpdateClient updateClient, final FileList fileList) throws CleanupException, InterruptedException {
        // Only the backup is deleted here, and the restored file stays. A CleanupException from
        // path resolution passes straight out.
        final AbsoluteFile toDelete = fromRelPath(updateClient, getBackup());
        try {
            if (toDelete.exists()) {

                DeleteCallback callback = null;
                // Without a file list no callback is built, and delete gets null.
                if (fileList != null) {
                    callback = new DeleteCallback() {

                        @Override
                        public void onDeleted(File deletedSubFile) throws ExtIOException, InterruptedException {
                            try {
                                // Each deleted sub-file is mapped to an AbsoluteFile under the
                                // backup and taken out of the list, so the list keeps no entries
                                // for deleted files.
                                final AbsoluteFile child = toDelete.deriveFromChild(deletedSubFile);
                                fileList.removeFile(child);
                            } catch (ClosedByInterruptException e) {
                                // ClosedByInterruptException is an IOException subclass, so it
                                // must be caught first to be converted by
                                // wrapClosedByInterruptException instead of becoming a plain local
                                // ExtIOException.
                                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
                            } catch (IOException e) {
                                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
                            }
                        }

                    };

                }
                delete(toDelete, updateClient, callback);

            }

        } catch (ExtIOException e) {
            // local
            throw new CleanupException(e);

        }

        // After the backup is gone, the destination, if it exists, is added to the list.
        if (fileList != null) {
            try {
                AbsoluteFile f = fromRelPath(updateClient, getRestore());
                if (f.exists()) fileList.addFile(f);

            } catch (ClosedByInterruptException e) {
                throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);

            } catch (IOException e) {
                throw new CleanupException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new CleanupException(e);
            } catch (RuntimeException e) {
                throw new CleanupException(e);
            }
        }

    }

}
