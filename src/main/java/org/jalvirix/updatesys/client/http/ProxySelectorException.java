package org.jalvirix.updatesys.client.http;

/**
 * No usable proxy or connection could be selected (e.g. the user cancelled the proxy dialog).
 */
public class ProxySelectorException extends Exception {

    /**
     * Fixed, so serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
