package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Per-jar entry of a package: the jar's path, its SHA-256 and how far it can be updated by a jar
 * diff.
 */
public class JarSignature implements Storable {
    /**
     * NONE: full jars only. DEPRECATED: the old boolean "jar diff supported" flag. SUPPORTED: the
     * current jar-diff level.
     */
    public static enum JARDIFFSUPPORT {
        NONE,
        DEPRECATED,
        SUPPORTED
    }

    private String         path;
    private String         sha256;
    private JARDIFFSUPPORT jarDiffSupport = JARDIFFSUPPORT.NONE;

    public JarSignature() {
    }

    public JarSignature(final String path, final String sha256, final JARDIFFSUPPORT jarDiffSupport) {
        this.path = path;
        this.sha256 = sha256;
        this.jarDiffSupport = jarDiffSupport;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public JARDIFFSUPPORT getJarDiffSupport() {
        return jarDiffSupport;
    }

    public void setJarDiffSupport(JARDIFFSUPPORT jarDiffSupport) {
        this.jarDiffSupport = jarDiffSupport;
    }
}
