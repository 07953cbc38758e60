package org.jalvirix.updatesys.client;

/**
 * The server could not build the package, or the client could not get it.
 */
public class PackageCreateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * UpdateClient throws it for an ERROR reply, a WAIT timeout, or a package without download
     * URL.
     */
    public PackageCreateException(String message) {
        super(message);
    }
}
