package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * The package-ready reply.
 */
public interface PackageResponseInterface {

    public int getDestRevision();

    public DownloadUrlList getUrls();

    /**
     * Byte count of the package as downloaded. PackageResponse keeps the decrypted size apart as
     * rawSize.
     */
    public long getSize();

    /**
     * SHA-256 hex of the package file
     */
    public String getHash();

    public boolean isEncrypted();
}
