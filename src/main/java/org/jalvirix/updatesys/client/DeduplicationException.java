package org.jalvirix.updatesys.client;

/**
 * Deduplicated package content could not be rebuilt.
 */
public class DeduplicationException extends Exception {

    /**
     * Carries no message or cause; only its type tells the failure.
     */
    private static final long serialVersionUID = 1L;
}
