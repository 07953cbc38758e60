package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * The server's rescue instruction: where to get the encrypted rescue jar and how to check it.
 */
public interface LastChanceResponseInterface {

    public DownloadUrlList getUrls();

    /**
     * deprecated single URL, used when getUrls() is empty
     */
    public String getLastChanceURL();

    /**
     * Expected byte count of the download.
     */
    public long getSize();

    /**
     * SHA-256 hex
     */
    public String getHash();
}
