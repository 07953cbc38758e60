/*
 * Records installed files as relative path mapped to a SHA-256 hash, keyed by
 * AbsoluteFile.getRelPath(). Each method is synchronized, and getFiles returns a copy, so callers
 * can iterate it without the lock.
 */
package org.jalvirix.updatesys.client;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.utils.Hash;

/**
 * The files owned by an installation: relative path to the SHA-256 of its content.
 */
public class FileList {

    /**
     * Insertion ordered; putting a path again replaces its hash but leaves its position unchanged.
     */
    private final LinkedHashMap<String, String> files = new LinkedHashMap<String, String>();

    public synchronized void addFile(AbsoluteFile f) throws IOException, NoSuchAlgorithmException {
        // A path that is no regular file (a folder or a missing file) gets the hash of the empty
        // string, not a content hash.
        files.put(f.getRelPath(), f.isFile() ? Hash.getSHA256(f) : Hash.getSHA256(""));
    }

    public synchronized void removeFile(AbsoluteFile f) throws IOException {
        files.remove(f.getRelPath());
    }

    public synchronized Map<String, String> getFiles() {
        return new LinkedHashMap<String, String>(files);
    }
}
