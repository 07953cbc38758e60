/*
 * Immutable record of one pending update package: the package file, its source and destination
 * revision, and whether it is encrypted and already extracted. JDUpdateClient builds one from each
 * sidecar of its own application and sorts them by destination revision.
 */
package org.fenreto.update;

import java.io.File;

/**
 * One pending package tmp/update/*.awf, read back from its .awf.info sidecar.
 */
public class AWFUpdatePackage {

    private final File    file;
    private final int     sRev;
    private final int     dRev;
    private final boolean encrypted;
    private final boolean extracted;

    public AWFUpdatePackage(File file, int sRev, int dRev, boolean encrypted, boolean extracted) {
        this.file = file;
        this.sRev = sRev;
        this.dRev = dRev;
        this.encrypted = encrypted;
        this.extracted = extracted;
    }

    public File getFile() {
        return file;
    }

    public int getsRev() {
        return sRev;
    }

    public int getdRev() {
        return dRev;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isExtracted() {
        return extracted;
    }

    @Override
    public String toString() {
        // For example, a file a.awf going from revision 10 to 12 prints as "a.awf 10->12".
        return file.getName() + " " + sRev + "->" + dRev;
    }
}
