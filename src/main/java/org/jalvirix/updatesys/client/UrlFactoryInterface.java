package org.jalvirix.updatesys.client;

import java.net.URL;

/**
 * Builds the update-server request URLs of a client.
 */
public interface UrlFactoryInterface {

    /**
     * @param action
     *            the server action, e.g. "check" or "package"
     * @param extra
     *            further "&key=value" parameters (already encoded), or null
     */
    URL createURL(String action, String extra) throws InterruptedException;
}
