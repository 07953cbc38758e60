// Stand-in for the maker's utility library: an HTTP connection over HttpURLConnection.
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HTTPConnection {
    private final HttpURLConnection con;

    public HTTPConnection(final HttpURLConnection con) {
        this.con = con;
    }

    /** -1 when no valid response arrived. */
    public int getResponseCode() {
        try {
            return con.getResponseCode();
        } catch (final IOException e) {
            return -1;
        }
    }
}
