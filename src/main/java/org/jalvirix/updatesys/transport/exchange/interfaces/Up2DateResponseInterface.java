package org.jalvirix.updatesys.transport.exchange.interfaces;

/**
 * The "already up to date" reply.
 */
public interface Up2DateResponseInterface {

    public int getDestRevision();

    /**
     * Stays null in Up2DateJsonResponse until it is set.
     */
    public String getRevisionName();
}
