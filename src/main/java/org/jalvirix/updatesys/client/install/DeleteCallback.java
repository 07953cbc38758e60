package org.jalvirix.updatesys.client.install;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

/**
 * Told about every file InstallerAction.delete removes, children of a folder included.
 */
public interface DeleteCallback {

    public void onDeleted(File deletedSubFile) throws ExtIOException, InterruptedException;
}
