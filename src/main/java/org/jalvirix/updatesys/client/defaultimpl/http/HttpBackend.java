/*
 * Carries out the update client's HTTP requests and file downloads over HttpURLConnection. Both
 * request and download go through connect, which asks the owner's proxy selector for proxies,
 * tries them in order and returns a connection whose reply code is 200. The body is then streamed
 * by copy, either into memory for request or into a file through a SHA-256 digest for download.
 * The User-Agent is a static, process-wide value that is read each time a connection is opened.
 * Every connection is disconnected once its body has been read or the transfer fails.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.http.HttpClientInterface.DownloadListener;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * The HTTP transport of an HttpClientImpl over HttpURLConnection.
 */
public class HttpBackend {

    /**
     * Volatile, so a value set on one thread is seen by connections opened on other threads. A new
     * value applies only to connections opened after the change, not to ones already sending.
     */
    private static volatile String globalUserAgent = "UpdateClient";

    /**
     * The User-Agent of every request of this process.
     */
    public static void setGlobalUserAgent(String ua) {
        globalUserAgent = ua;
    }

    /**
     * Supplies the proxy selector on each connect, so a selector swapped on the owner applies from
     * the next request on.
     */
    private final HttpClientImpl owner;

    public HttpBackend(HttpClientImpl owner) {
        this.owner = owner;
    }

    /**
     * in ms
     */
    public int getConnectTimeout() {
        // A fixed 30 s for opening the connection. The limit applies separately to each proxy that
        // connect tries.
        return 30000;
    }

    /**
     * in ms
     */
    public int getReadTimeout() {
        // A fixed 60 s that any single read may block before it times out. A slow but steady
        // transfer is not cut off by it.
        return 60000;
    }

    /**
     * Opens the connection through each proxy in turn until one connects, and checks for a 200
     * reply. An HTTP error is not retried through the next proxy: the server would answer the same.
     */
    protected HttpURLConnection connect(URL url, byte[] postData, String contentType) throws IOException, ProxySelectorException, InterruptedException {
        // A null native proxy and a null or empty selection both become a direct connection. The
        // loop below therefore always has at least one entry, and last is set before the final
        // throw can be reached.
        final List<Proxy> proxies = new ArrayList<Proxy>();
        final List<HTTPProxy> selected = owner.getProxySelector().getProxies(url);
        if (selected != null) {
            for (final HTTPProxy p : selected) {
                final Proxy nativeProxy = p.toNativeProxy();
                proxies.add(nativeProxy == null ? Proxy.NO_PROXY : nativeProxy);
            }
        }
        if (proxies.isEmpty()) {
            proxies.add(Proxy.NO_PROXY);
        }
        IOException last = null;
        for (final Proxy proxy : proxies) {
            // Thread.interrupted also clears the flag. It is checked before each attempt, so a
            // cancel stops the fallback between proxies.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            final HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
            con.setConnectTimeout(getConnectTimeout());
            con.setReadTimeout(getReadTimeout());
            // Caching is off and the no-cache header is sent, so a reply is not served from a
            // cache.
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", globalUserAgent);
            con.setRequestProperty("Cache-Control", "no-cache");
            final int code;
            try {
                if (postData != null) {
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", contentType == null ? "application/octet-stream" : contentType);
                    // Fixed-length streaming sends postData.length as the Content-Length without
                    // buffering the body. An empty array still sends a zero-length POST.
                    con.setFixedLengthStreamingMode(postData.length);
                    final OutputStream os = con.getOutputStream();
                    try {
                        os.write(postData);
                    } finally {
                        os.close();
                    }
                }
                code = con.getResponseCode();
            } catch (IOException e) {
                con.disconnect();
                last = e;
                continue;
            }
            // Redirects have already been followed here. Any other final code, 204 included,
            // throws, and the exception carries the connection wrapped in HTTPConnection.
            if (code != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                throw new BasicHTTPException(new HTTPConnection(con), "HTTP " + code + ": " + url);
            }
            return con;
        }
        // Reached only when every proxy failed with an IOException; last holds the failure from
        // the final proxy.
        throw last;
    }

    public byte[] request(URL url, byte[] postData, String contentType) throws IOException, ProxySelectorException, InterruptedException {
        final HttpURLConnection con = connect(url, postData, contentType);
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // With total -1 and no listener, the whole body is read into memory.
            copy(con.getInputStream(), bos, -1, null);
            return bos.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /**
     * @return SHA-256 hex of the written file
     */
    public String download(URL url, File dest, DownloadListener listener, TrafficLog log) throws IOException, ProxySelectorException, InterruptedException {
        if (log != null) {
            // Set before connecting, so the log names the host even when connect throws.
            log.setHost(url.getHost());
        }
        final HttpURLConnection con = connect(url, null, null);
        try {
            // This is -1 when the reply has no Content-Length.
            final long total = con.getContentLengthLong();
            if (log != null) {
                log.setResponseCode(con.getResponseCode());
                log.setContentType(con.getContentType());
                log.setBytesTotal(total);
                log.setStatus(TrafficLog.STATUS.DOWNLOADING.name());
            }
            final MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            final long loaded;
            // Passing false truncates an existing dest. The file is closed even when copy fails or
            // is interrupted, so dest keeps the bytes written so far.
            final OutputStream fos = new FileOutputStream(dest, false);
            try {
                // The digest sees exactly the bytes written to the file, so the returned hash
                // describes dest's content.
                loaded = copy(con.getInputStream(), new java.security.DigestOutputStream(fos, md), total, listener);
            } finally {
                fos.close();
            }
            if (log != null) {
                log.setBytesLoaded(loaded);
                // For example, total 1000 and loaded 800 gives INCOMPLETE. An unknown total of -1
                // always gives OK.
                log.setStatus((total < 0 || loaded == total ? TrafficLog.STATUS.OK : TrafficLog.STATUS.INCOMPLETE).name());
            }
            return HexFormatter.byteArrayToHex(md.digest());
        } finally {
            con.disconnect();
        }
    }

    /**
     * Copies until end of stream and returns the byte count, closing is in every case. The stream
     * os is flushed but not closed, so whoever opened it closes it.
     */
    private long copy(InputStream is, OutputStream os, long total, DownloadListener listener) throws IOException, InterruptedException {
        try {
            // Reads in chunks of 32767 bytes, though a single read may return fewer.
            final byte[] buffer = new byte[32767];
            long loaded = 0;
            int len;
            while ((len = is.read(buffer)) != -1) {
                // a blocking socket read does not react to interrupts, so they are checked per
                // chunk
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                os.write(buffer, 0, len);
                loaded += len;
                if (listener != null) {
                    // Called after each chunk with the running count. For example, with a
                    // 100000-byte body and full reads, the calls are (32767, 100000), then (65534,
                    // 100000), and so on.
                    listener.onProgress(loaded, total);
                }
            }
            os.flush();
            return loaded;
        } finally {
            is.close();
        }
    }
}
