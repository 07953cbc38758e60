// Stand-in for the maker's utility library: unchecked "should never happen" error.
package org.jalvirix.exceptions;

public class WTFException extends RuntimeException {
    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }
}
