/*
 * Two package modes, DOWNLOAD and OFFLINE, with no data attached.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum PackageMode {
    DOWNLOAD,
    OFFLINE
}
