/*
 * Extends the shared reply shape with a revision name for the up-to-date case. Both constructors
 * fix the status to OK. The copying constructor takes the destination revision and the name from
 * any Up2DateResponseInterface.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;

/**
 * JSON form of the up-to-date reply.
 */
public class Up2DateJsonResponse extends JsonResponse implements Up2DateResponseInterface {

    private String revisionName;

    public Up2DateJsonResponse() {
        // The no-argument constructor also sets OK, so the status is present even before any
        // setter is called.
        super(ResponseStatus.OK);
    }

    public Up2DateJsonResponse(Up2DateResponseInterface src) {
        super(ResponseStatus.OK);
        setDestRevision(src.getDestRevision());
        // Only these two values are copied from the source. Every other inherited field keeps its
        // JsonResponse default.
        this.revisionName = src.getRevisionName();
    }

    public String getRevisionName() {
        return revisionName;
    }

    public void setRevisionName(String revisionName) {
        this.revisionName = revisionName;
    }
}
