/*
 * Models the server's package-ready reply as a fixed set of values given once to the constructor.
 * The reply can be read through the package interface, listed as a field array, or copied into the
 * shared JsonResponse wire shape. The status is always PACKAGE, passed up to ServerResponse.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.JsonResponse;

/**
 * The package-ready reply: where to download the package and how to check it.
 */
public class PackageResponse extends ServerResponse implements PackageResponseInterface {

    private final int             destRevision;
    private final DownloadUrlList urls;
    private final long            size;
    private final long            rawSize;
    private final boolean         encrypted;
    private final String          hash;

    /**
     * @param rawSize
     *            size of the package content once decrypted (equals size for plain packages)
     */
    public PackageResponse(int destRevision, DownloadUrlList urls, long size, long rawSize, boolean encrypted, String hash) {
        // The status is fixed here rather than taken as a parameter, so a PackageResponse can
        // never report another status.
        super(ResponseStatus.PACKAGE);
        this.destRevision = destRevision;
        this.urls = urls;
        this.size = size;
        this.rawSize = rawSize;
        this.encrypted = encrypted;
        this.hash = hash;
    }

    @Override
    public Object[] getFields() {
        // The values come back in constructor order, with the numbers and the flag boxed, so a
        // caller can index them by that order.
        return new Object[] { destRevision, urls, size, rawSize, encrypted, hash };
    }

    @Override
    public JsonResponse toJsonVariant() {
        // Builds a fresh JsonResponse on each call and fills only the package fields, so the other
        // wire fields keep JsonResponse's defaults, for example eta -1.
        final JsonResponse ret = new JsonResponse(ResponseStatus.PACKAGE);
        ret.setDestRevision(destRevision);
        ret.setUrls(urls);
        ret.setSize(size);
        ret.setEncrypted(encrypted);
        ret.setHash(hash);
        return ret;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public DownloadUrlList getUrls() {
        return urls;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public String getHash() {
        return hash;
    }
}
