/*
 * Declares the error messages the update client can translate. Methods that take File arguments
 * let each implementation decide where the affected paths appear in its wording. An implementation
 * becomes active through UpdTrans.setInstance.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

public interface UpdTransInterface {

    String getErrorUnknownEntry();

    String getErrorCouldNotDeleteFILE(File file);

    String getErrorCouldNotRevertFILE(File removed);

    String getErrorCouldNotRevertFILEdoesNotExist(File fromFile);

    String getErrorCouldNotMoveFILEAtoFILEB(File fromFile, File toFile);

    String getErrorCouldNotRestoreFILE(File toFile);

    /**
     * The parameter order is the restored target first, then the missing source.
     */
    String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(File toFile, File fromFile);

    String getErrorCouldNotDeleteDestJarFile();

    String getErrorInvalidJarFile();

    String getErrorCouldNotRenameBecauseFileDoesNotExist();

    String getErrorCouldNotRenameBecauseCannotDeleteDestination();

    String getErrorCannotMoveNonExistingFile(File src, File dst);

    String getErrorCannotCreateFolders();

    String getErrorCannotCreateFoldersFileExists();

    String getErrorCannotWriteFile(File file);

}
