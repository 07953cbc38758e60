/*
 * One storable shape for every update server reply, whatever its status. It implements the wait,
 * package and last-chance interfaces, so a single restored object can be handed to any of those
 * readers. Only the fields that belong to the status are expected to be set.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

/**
 * The one JSON shape of every update server reply; unused fields stay unset.
 */
public class JsonResponse implements Storable, WaitResponseInterface, PackageResponseInterface, LastChanceResponseInterface {

    public static final TypeRef<JsonResponse> TYPE_REF = new TypeRef<JsonResponse>(JsonResponse.class) {
    };

    private ResponseStatus  status;
    /**
     * -1 marks the numeric fields destRevision, eta, size and time as not sent. encrypted has no
     * such marker and reads false when unset.
     */
    private int             destRevision = -1;
    private long            eta          = -1;
    private long            size         = -1;
    private String          hash;
    private boolean         encrypted;
    private DownloadUrlList urls;
    private String          lastChanceURL;
    private String          message;
    private long            time         = -1;

    public JsonResponse() {
    }

    /**
     * Sets only the status. Every other field keeps its default until a setter is called, as
     * PackageResponse.toJsonVariant does.
     */
    public JsonResponse(ResponseStatus status) {
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public long getEta() {
        return eta;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * A reply without this field reads as not encrypted.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public DownloadUrlList getUrls() {
        return urls;
    }

    public void setUrls(DownloadUrlList urls) {
        this.urls = urls;
    }

    public String getLastChanceURL() {
        return lastChanceURL;
    }

    public void setLastChanceURL(String lastChanceURL) {
        this.lastChanceURL = lastChanceURL;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * server time in ms since the epoch
     */
    public long getTime() {
        // -1 when the reply carried no time.
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Example: a PACKAGE reply for revision 2 of 1024 bytes with no message gives
        // "PACKAGE|dest:2|eta:-1|size:1024|". Hash, URLs and time are not shown.
        return status + "|dest:" + destRevision + "|eta:" + eta + "|size:" + size + "|" + (message == null ? "" : message);
    }
}
