/*
 * Implements FileAccessHandler with plain java.io and java.nio calls, turning every IOException
 * into an ExtIOException tagged LOCAL through the two local helpers. writeToFile and secureWrite
 * both create the parent folder first through mkdirs. secureWrite builds on the other methods: it
 * clears a stale temp file, writes and syncs the temp file through openFileOutputStream, then
 * renames it over the target with moveFile.
 */
package org.jalvirix.updatesys.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;

/**
 * Plain java.io/java.nio file access.
 */
public class DefaultFileAccessHandler implements FileAccessHandler {

    /**
     * A channel closed by an interrupt is an interrupt, not a local IO error.
     */
    public static InterruptedException wrapClosedByInterruptException(ClosedByInterruptException e) {
        // initCause keeps the ClosedByInterruptException as the cause, so its stack trace survives
        // inside the InterruptedException.
        final InterruptedException ret = new InterruptedException("Interrupted file access");
        ret.initCause(e);
        return ret;
    }

    protected ExtIOException local(IOException e) {
        // Wraps an existing IOException; the LOCAL type marks the error as being on this machine,
        // not the network.
        return ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
    }

    protected ExtIOException local(String message, File f) {
        // Builds a new error from a message and the file's absolute path, for failures that raise
        // no IOException of their own.
        return new ExtIOException(message, ExtIOException.IOExceptionType.LOCAL, f.getAbsolutePath());
    }

    @Override
    public String secureReadFileToString(File f) throws ExtIOException {
        // Reads f directly; no temp file is consulted.
        return readFileToString(f);
    }

    @Override
    public String readFileToString(File f) throws ExtIOException {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole file is buffered in memory and decoded as UTF-8 below.
            IO.readStreamToOutputStream(-1, openFileInputStream(f), bos, true);
            return new String(bos.toByteArray(), UpdateClient.UTF8);
        } catch (IOException e) {
            throw local(e);
        }
    }

    @Override
    public void deleteFileIfExists(File f) throws ExtIOException {
        // Exists is checked again after a failed delete, so a file removed by someone else in the
        // meantime is not an error; only a file that is still there fails.
        if (f.exists() && !f.delete() && f.exists()) {
            throw local("Could not delete", f);
        }
    }

    @Override
    public void moveFile(File src, File dst, boolean overwrite) throws ExtIOException {
        try {
            if (overwrite) {
                // REPLACE_EXISTING lets the move replace an existing dst; without it Files.move
                // fails when dst exists.
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(src.toPath(), dst.toPath());
            }
        } catch (IOException e) {
            throw local(e);
        }
    }

    @Override
    public void mkdirs(File dir) throws ExtIOException {
        // A null dir (a file with no parent) is accepted; isDirectory is checked again after a
        // failed mkdirs, so a folder created concurrently counts as success.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw local("Could not create folder", dir);
        }
    }

    @Override
    public FileOutputStream openFileOutputStream(File f, boolean append) throws IOException {
        return new FileOutputStream(f, append);
    }

    @Override
    public FileInputStream openFileInputStream(File f) throws IOException {
        return new FileInputStream(f);
    }

    @Override
    public void writeToFile(File f, byte[] data, boolean append) throws ExtIOException {
        try {
            // The parent folder is created first, so a write into a new folder works; with append
            // set the data goes after any existing content.
            mkdirs(f.getParentFile());
            final FileOutputStream fos = openFileOutputStream(f, append);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw local(e);
        }
    }

    @Override
    public void secureWrite(File f, byte[] data, boolean overwrite) throws ExtIOException {
        // Without overwrite an existing f is refused before anything is touched.
        if (!overwrite && f.exists()) {
            throw local("File exists", f);
        }
        // The temp file sits beside f, so the final rename stays within one folder; a leftover
        // from an earlier run is removed first.
        final File tmp = new File(f.getAbsolutePath() + ".tmp");
        deleteFileIfExists(tmp);
        try {
            mkdirs(f.getParentFile());
            final FileOutputStream fos = openFileOutputStream(tmp, false);
            try {
                fos.write(data);
                // the content must be on disk before the rename makes it visible
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // Only here does f change, in one rename that replaces any old content.
            moveFile(tmp, f, true);
        } catch (IOException e) {
            // On failure the temp file is removed and f keeps its earlier content.
            deleteFileIfExists(tmp);
            throw local(e);
        }
    }
}
