package org.jalvirix.updatesys.client;

/**
 * A failed installation. The client (may be null) is asked by the caller for retry options.
 */
public class InstallException extends Exception {

    private static final long  serialVersionUID = 1L;
    private final UpdateClient updateClient;

    /**
     * UpdateClient.retry looks for a JarMergeException in the cause chain to offer a retry without
     * jar deltas.
     */
    public InstallException(UpdateClient client, Exception cause) {
        super(cause);
        this.updateClient = client;
    }

    public InstallException(UpdateClient client, String message) {
        super(message);
        this.updateClient = client;
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }
}
