/*
 * Carries the UpdateClient an install action ran for together with the exception that made it
 * fail; wrap hands back an existing FailedActionException unchanged instead of wrapping it a
 * second time.
 */
package org.jalvirix.updatesys.client;

/**
 * Any failure of an install action, together with the client it ran for.
 */
public class FailedActionException extends Exception {

    private static final long  serialVersionUID = 1L;
    private final UpdateClient updateClient;

    public FailedActionException(UpdateClient client, Exception cause) {
        super(cause);
        this.updateClient = client;
    }

    public static FailedActionException wrap(UpdateClient client, Exception e) {
        if (e instanceof FailedActionException) {
            // Returned as is, so its original client is kept and no chain of nested wrappers
            // builds up.
            return (FailedActionException) e;
        }
        return new FailedActionException(client, e);
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }
}
