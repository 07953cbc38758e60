package org.fenreto.update;

/**
 * Installing or validating a new updater failed.
 */
public class SelfUpdateException extends Exception {

    public SelfUpdateException(String message) {
        // Used when the reason is known without an underlying exception.
        super(message);
    }

    /**
     * Keeps the failure that stopped the install or the check as the cause.
     */
    public SelfUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
