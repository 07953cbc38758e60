package org.jalvirix.updatesys.transport;

/**
 * A communication or protocol failure with the update server.
 */
public class TransportException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransportException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for the log.
     */
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
