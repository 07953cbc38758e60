package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.json.JsonResponse;

/**
 * A server reply carrying a status. toJsonVariant() gives its JSON wire form.
 */
public abstract class ServerResponse {

    /**
     * Set once by the subclass constructor.
     */
    private final ResponseStatus status;

    protected ServerResponse(ResponseStatus status) {
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * The reply's values in an order fixed by each subclass.
     */
    public abstract Object[] getFields();

    public abstract JsonResponse toJsonVariant();
}
