package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

/**
 * An absolute local file that keeps its path relative to the install root it came from.
 */
public class AbsoluteFile extends File {

    private static final long serialVersionUID = 1L;
    private final File        root;
    private final String      relPath;

    /**
     * Both root and path are made absolute and slash-normalized here, so "lib\a.jar" and
     * "lib/a.jar" give the same getRelPath().
     */
    public AbsoluteFile(File root, String relPath) {
        super(root.getAbsoluteFile(), relPath);
        this.root = root.getAbsoluteFile();
        this.relPath = relPath.replace('\\', '/');
    }

    public String getRelPath() {
        return relPath;
    }

    /**
     * Maps a file inside this one (or this one itself) back to an AbsoluteFile of the same root.
     */
    public AbsoluteFile deriveFromChild(File child) throws IOException {
        final String me = getCanonicalPath();
        final String other = child.getCanonicalPath();
        if (other.equals(me)) {
            return this;
        }
        // The separator suffix keeps a sibling such as "/app2/x" from counting as inside "/app".
        if (!other.startsWith(me + File.separator)) {
            throw new IOException(child + " is not inside " + this);
        }
        // Example: this "/r/lib" with relPath "lib", child "/r/lib/sub/a.jar" gives relPath
        // "lib/sub/a.jar".
        return new AbsoluteFile(root, relPath + "/" + other.substring(me.length() + 1).replace(File.separatorChar, '/'));
    }
}
