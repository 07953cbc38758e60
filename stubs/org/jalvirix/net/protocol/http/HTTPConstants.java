// Stand-in for the maker's utility library: HTTP constants.
package org.jalvirix.net.protocol.http;

public class HTTPConstants {
    public static enum ResponseCode {
        SUCCESS_OK(200),
        ERROR_BAD_REQUEST(400),
        ERROR_NOT_FOUND(404),
        SERVERERROR_INTERNAL(500);

        private final int code;

        private ResponseCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
