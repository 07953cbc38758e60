/*
 * Implements the update system's HTTP client by handing every download and request to one lazily
 * created HttpBackend. That backend reads this object's proxy selector each time it connects. The
 * UpdateClient argument of both calls is not passed on, so the backend sees only the URL and its
 * data.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * The default HTTP client: the transport is the HttpBackend from createHTTPBackend(), the proxies
 * come from the proxy selector (direct connections when none is set).
 */
public class HttpClientImpl implements HttpClientInterface {

    /**
     * Used until a selector is set: always direct, no dialogs.
     */
    private static final ProxySelectorInterface DIRECT = new ProxySelectorInterface() {

        @Override
        public List<HTTPProxy> getProxies(URL url) {
            // A null list makes HttpBackend connect directly.
            return null;
        }

        // These are no-ops, since there are no proxies and so no dialogs to switch off.
        @Override
        public void setDialogAskNoConnectionAllowedForCurrentThread(boolean allowed) {
        }

        @Override
        public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean allowed) {
        }
    };

    /**
     * Volatile, so a selector set on one thread is used by requests running on other threads. It
     * is never null, because setProxySelector maps null back to DIRECT.
     */
    private volatile ProxySelectorInterface proxySelector = DIRECT;
    private HttpBackend                     backend;

    /**
     * @param logger
     *            the client's logger; this client reports its failures by exceptions only
     */
    public HttpClientImpl(LogInterface logger) {
    }

    public void setProxySelector(ProxySelectorInterface proxySelector) {
        this.proxySelector = proxySelector == null ? DIRECT : proxySelector;
    }

    @Override
    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }

    /**
     * Overridable factory that getBackend calls at most once per client.
     */
    protected HttpBackend createHTTPBackend() {
        return new HttpBackend(this);
    }

    /**
     * Synchronized, so concurrent first calls create a single backend that all later requests
     * share.
     */
    protected synchronized HttpBackend getBackend() {
        if (backend == null) {
            backend = createHTTPBackend();
        }
        return backend;
    }

    @Override
    public String download(UpdateClient client, URL url, File dest, DownloadListener listener, TrafficLog log) throws IOException, InterruptedException, ProxySelectorException {
        return getBackend().download(url, dest, listener, log);
    }

    @Override
    public byte[] request(UpdateClient client, URL url, byte[] postData, String contentType) throws IOException, InterruptedException, ProxySelectorException {
        return getBackend().request(url, postData, contentType);
    }
}
