/*
 * Lets an object read and set the revision it starts from.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public interface FromRevisionInterface {
    void setFromRevision(int rev);

    int getFromRevision();
}
