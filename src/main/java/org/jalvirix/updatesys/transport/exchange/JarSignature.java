package org.jalvirix.updatesys.transport.exchange;

/**
 * Signature entry of a jar in a package; the tree only needs its jar-diff support level.
 */
public class JarSignature {
    /**
     * NONE: full jars only. DEPRECATED: the old boolean "jar diff supported" flag. SUPPORTED: the
     * current jar-diff level.
     */
    public static enum JARDIFFSUPPORT {
        NONE,
        /**
         * A value of its own, so the old boolean flag is never read as the current level.
         */
        DEPRECATED,
        SUPPORTED
    }
}
