// Stand-in for the maker's utility library: HTTP constants.
package org.jalvirix.net.protocol.http;

public class HTTPConstants {
    public static enum ResponseCode {
        ERROR_BAD_REQUEST(400);

        private final int code;

        private ResponseCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
