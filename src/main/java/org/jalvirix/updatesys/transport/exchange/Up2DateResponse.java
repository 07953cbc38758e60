/*
 * A server reply whose status is always OK and which carries only a destination revision number.
 * It can be built from an int or from parsed text lines, and it can be converted to its JSON
 * counterpart.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;

public class Up2DateResponse extends ServerResponse implements Up2DateResponseInterface {

    private final int destRevision;

    public Up2DateResponse(final int destRevision) {
        super(ResponseStatus.OK);
        this.destRevision = destRevision;
    }

    /**
     * Reads the revision from the second line, at index 1. Fewer than two lines throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    public Up2DateResponse(final String[] lines) {
        super(ResponseStatus.OK);
        destRevision = Integer.parseInt(lines[1]);
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision };
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public String getRevisionName() {
        // No revision name is stored, so this always returns null.
        return null;
    }

    @Override
    public Up2DateJsonResponse toJsonVariant() {
        return new Up2DateJsonResponse(this);
    }
}
