// Stand-in for the maker's utility library: a proxy description convertible to java.net.Proxy.
package org.jalvirix.utils.net.httpconnection;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class HTTPProxy {
    public static enum TYPE {
        NONE,
        DIRECT,
        HTTP,
        SOCKS
    }

    private final TYPE   type;
    private final String host;
    private final int    port;

    public HTTPProxy(final TYPE type, final String host, final int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    /** null for NONE (let the JVM decide), Proxy.NO_PROXY for DIRECT. */
    public Proxy toNativeProxy() {
        switch (type) {
        case DIRECT:
            return Proxy.NO_PROXY;
        case HTTP:
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        case SOCKS:
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return type + (host == null ? "" : " " + host + ":" + port);
    }
}
