package org.jalvirix.updatesys.transport.exchange.interfaces;

/**
 * "Please wait" while the server builds the package.
 */
public interface WaitResponseInterface {

    /**
     * estimated time left in ms
     */
    public long getEta();
}
