package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

/**
 * All local file IO of a client goes through this handler.
 */
public interface FileAccessHandler {

    /**
     * Reads a file written by secureWrite; a temp file left by an interrupted write is ignored.
     */
    public String secureReadFileToString(File f) throws ExtIOException;

    public String readFileToString(File f) throws ExtIOException;

    /**
     * A missing f is no error.
     */
    public void deleteFileIfExists(File f) throws ExtIOException;

    /**
     * @param overwrite
     *            replace an existing dst; without it an existing dst is an error
     */
    public void moveFile(File src, File dst, boolean overwrite) throws ExtIOException;

    /**
     * null or an existing folder is accepted.
     */
    public void mkdirs(File dir) throws ExtIOException;

    /**
     * The caller closes the stream.
     */
    public FileOutputStream openFileOutputStream(File f, boolean append) throws IOException;

    public FileInputStream openFileInputStream(File f) throws IOException;

    /**
     * Creates missing parent folders; with append the data goes after the existing content, as the
     * install journal needs.
     */
    public void writeToFile(File f, byte[] data, boolean append) throws ExtIOException;

    /**
     * Writes to a temp file and renames it over f, so f is never left half written.
     */
    public void secureWrite(File f, byte[] data, boolean overwrite) throws ExtIOException;
}
