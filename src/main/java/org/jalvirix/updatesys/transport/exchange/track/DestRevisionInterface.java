package org.jalvirix.updatesys.transport.exchange.track;

/**
 * Read and write access to a destination revision number as an int.
 */
public interface DestRevisionInterface {
    void setDestRevision(int rev);

    int getDestRevision();
}
