package org.jalvirix.updatesys.client.install;

/**
 * Removing the backups after a successful install failed, or a path could not be resolved.
 */
public class CleanupException extends Exception {

    private static final long serialVersionUID = 1L;

    public CleanupException(Throwable cause) {
        // Keeps the underlying failure, e.g. the InstallException of a path conversion.
        super(cause);
    }
}
