// Stand-in for the maker's utility library: holder of the HTTP-level failure type.
package org.jalvirix.utils.net;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class BasicHTTP {
    /** An HTTP failure carrying the connection, so callers can read the response code. */
    public static class BasicHTTPException extends IOException {
        private final HTTPConnection connection;

        public BasicHTTPException(final HTTPConnection connection, final String message) {
            super(message);
            this.connection = connection;
        }

        /** may be null */
        public HTTPConnection getConnection() {
            return connection;
        }
    }
}
