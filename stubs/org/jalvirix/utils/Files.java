// Stand-in for the maker's utility library: file tree helpers.
package org.jalvirix.utils;

import java.io.File;
import java.io.IOException;

public class Files {
    /** Deletes a file or a folder with everything in it; a missing file is fine. */
    public static void deleteRecursiv(final File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        final boolean link = java.nio.file.Files.isSymbolicLink(file.toPath());
        if (file.isDirectory() && !link) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (final File child : children) {
                    deleteRecursiv(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Could not delete " + file);
        }
    }
}
