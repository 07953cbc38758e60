// Stand-in for the maker's utility library: an HTTP connection over HttpURLConnection.
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HTTPConnection {
    private final HttpURLConnection con;

    /** Opens (not yet connects) a connection through the proxy (null = JVM default). */
    public HTTPConnection(final URL url, final HTTPProxy proxy) throws IOException {
        final Proxy p = proxy == null ? null : proxy.toNativeProxy();
        this.con = (HttpURLConnection) (p == null ? url.openConnection() : url.openConnection(p));
    }

    public HTTPConnection(final HttpURLConnection con) {
        this.con = con;
    }

    public HttpURLConnection getConnection() {
        return con;
    }

    public URL getURL() {
        return con.getURL();
    }

    public void setRequestMethod(final String method) throws IOException {
        con.setRequestMethod(method);
    }

    public void setRequestProperty(final String key, final String value) {
        con.setRequestProperty(key, value);
    }

    public void setConnectTimeout(final int ms) {
        con.setConnectTimeout(ms);
    }

    public void setReadTimeout(final int ms) {
        con.setReadTimeout(ms);
    }

    public OutputStream getOutputStream() throws IOException {
        con.setDoOutput(true);
        return con.getOutputStream();
    }

    /** The body, also for error codes (then the error stream; may be null). */
    public InputStream getInputStream() throws IOException {
        return getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
    }

    /** -1 when no valid response arrived. */
    public int getResponseCode() {
        try {
            return con.getResponseCode();
        } catch (final IOException e) {
            return -1;
        }
    }

    public String getHeaderField(final String name) {
        return con.getHeaderField(name);
    }

    public long getContentLength() {
        return con.getContentLengthLong();
    }

    public void disconnect() {
        con.disconnect();
    }

    @Override
    public String toString() {
        return con.getRequestMethod() + " " + con.getURL();
    }
}
