/*
 * Unchecked error thrown when a synced session time is requested without a sync point. It carries
 * the client and the unsynced fallback time estimate taken at that moment.
 */
package org.jalvirix.updatesys.client.servertime;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;

public class UnsynchronizedStateException extends IllegalStateException {

    private static final long   serialVersionUID = 1L;
    private final UpdateClient  client;
    private final SyncedTime    now;

    public UpdateClient getClient() {
        return client;
    }

    public SyncedTime getNow() {
        return now;
    }

    public UnsynchronizedStateException(UpdateClient client, SyncedTime now) {
        this.client = client;
        this.now = now;
    }

}
