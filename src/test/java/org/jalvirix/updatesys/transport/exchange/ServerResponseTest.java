/*
 * Checks how a line-based Up2Date reply is parsed. The first element gives the status and the
 * second is parsed as an integer revision. The reply converts to a JSON variant with no revision
 * name. The constructor fails on a field that is not a number or is missing.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;
import org.junit.jupiter.api.Test;

class ServerResponseTest {

    @Test
    void lineRepliesAndTheirJsonVariant() {
        final Up2DateResponse up = new Up2DateResponse(new String[] { "OK", "17" });
        assertEquals(ResponseStatus.OK, up.getStatus());
        assertArrayEquals(new Object[] { 17 }, up.getFields());
        final Up2DateJsonResponse json = up.toJsonVariant();
        assertEquals(ResponseStatus.OK, json.getStatus());
        assertEquals(17, json.getDestRevision());
        assertNull(json.getRevisionName());
        // "x" cannot be parsed as a number, so the constructor throws NumberFormatException. A
        // reply holding only the status has no second element, so reading it throws
        // ArrayIndexOutOfBoundsException.
        assertThrows(NumberFormatException.class, () -> new Up2DateResponse(new String[] { "OK", "x" }));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Up2DateResponse(new String[] { "OK" }));
    }
}
