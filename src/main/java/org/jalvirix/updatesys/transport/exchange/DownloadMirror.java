/*
 * Wraps one download URL string, held unchanged and returned as is by getUrl and toString.
 */
package org.jalvirix.updatesys.transport.exchange;

/**
 * One download source.
 */
public class DownloadMirror {

    private final String url;

    public DownloadMirror(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
