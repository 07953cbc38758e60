package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;

/**
 * The HTTP client of the update system.
 */
public interface HttpClientInterface {

    public static interface DownloadListener {
        /**
         * @param total
         *            -1 if unknown
         */
        public void onProgress(long loaded, long total);
    }

    /**
     * Downloads url into dest.
     * 
     * @param listener
     *            progress callback, may be null
     * @param log
     *            filled with the transfer details, may be null
     * @return the SHA-256 hex of the downloaded file
     */
    public String download(UpdateClient client, URL url, File dest, DownloadListener listener, TrafficLog log) throws IOException, InterruptedException, ProxySelectorException;

    /**
     * GET (postData null) or POST, returns the body of a 200 reply. Other codes throw a
     * BasicHTTPException carrying the connection.
     */
    public byte[] request(UpdateClient client, URL url, byte[] postData, String contentType) throws IOException, InterruptedException, ProxySelectorException;

    /**
     * Callers use it to switch the dialogs off for their own thread.
     */
    public ProxySelectorInterface getProxySelector();
}
