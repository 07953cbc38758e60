package org.jalvirix.updatesys.transport.exchange;

/**
 * Reply status of the update server.
 */
public enum ResponseStatus {
    /** up to date */
    OK,
    /** an update is available */
    UPDATE,
    /** the updater itself must be updated first */
    SELFUPDATE,
    /** the package is being built; eta follows */
    WAIT,
    /** the package is ready for download */
    PACKAGE,
    /** a rescue jar is published */
    LASTCHANCE,
    /** the server is locked */
    LOCKED,
    /** the request failed; message follows */
    ERROR
}
