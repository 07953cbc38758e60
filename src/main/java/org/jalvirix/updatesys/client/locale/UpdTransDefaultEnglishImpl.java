/*
 * Supplies fixed English texts for each update error message. Methods that take files append them
 * through string concatenation, so each file appears as its toString form. A null file becomes the
 * text "null" rather than causing an exception.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

public class UpdTransDefaultEnglishImpl implements UpdTransInterface {

    @Override
    public String getErrorUnknownEntry() {
        return "Unknown Entry";
    }

    @Override
    public String getErrorCouldNotDeleteFILE(File file) {
        return "Could not delete " + file;
    }

    @Override
    public String getErrorCouldNotRevertFILE(File removed) {
        return "Could not revert " + removed;
    }

    @Override
    public String getErrorCouldNotRevertFILEdoesNotExist(File fromFile) {
        return "Cannot Revert. " + fromFile + " does not exist";
    }

    @Override
    public String getErrorCouldNotMoveFILEAtoFILEB(File fromFile, File toFile) {
        // Source comes before target, e.g. moving a.jar to b.jar gives "Could not move a.jar to
        // b.jar".
        return "Could not move " + fromFile + " to " + toFile;

    }

    @Override
    public String getErrorCouldNotRestoreFILE(File toFile) {
        return "Could not restore " + toFile;

    }

    @Override
    public String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(File toFile, File fromFile) {
        // The two files are joined by a bare space in parameter order. For example, target a.jar
        // and missing source a.jar.bak give "Could not restore a.jar a.jar.bak does not exist".
        return "Could not restore " + toFile + " " + fromFile + " does not exist";

    }

    @Override
    public String getErrorCouldNotDeleteDestJarFile() {
        return "Could not delete dest";

    }

    @Override
    public String getErrorInvalidJarFile() {
        return "Invalid jarFile";

    }

    @Override
    public String getErrorCouldNotRenameBecauseFileDoesNotExist() {
        return "Cannot rename. File does not exist";

    }

    @Override
    public String getErrorCouldNotRenameBecauseCannotDeleteDestination() {
        return "Cannot rename. Cannot replace file (delete)";

    }

    @Override
    public String getErrorCannotMoveNonExistingFile(File src, File dst) {
        // The paths are marked with src: and dst: and separated by a vertical bar, e.g. "Cannot
        // move non existing src:/a|dst:/b".
        return "Cannot move non existing src:" + src + "|dst:" + dst;

    }

    @Override
    public String getErrorCannotCreateFolders() {
        return "Cannot create Folders";
    }

    @Override
    public String getErrorCannotWriteFile(File file) {
        return "Cannot write to File:" + file;
    }

    @Override
    public String getErrorCannotCreateFoldersFileExists() {
        return "Cannot create Folders because of existing File";
    }

}
