package org.jalvirix.updatesys.client;

/**
 * The update server reports that it is locked (maintenance, publishing).
 */
public class ServerLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Raised for a LOCKED reply; the message carries the server's text.
     */
    public ServerLockedException(String message) {
        super(message);
    }
}
