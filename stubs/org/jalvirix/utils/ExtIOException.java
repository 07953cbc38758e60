// Stand-in for the maker's utility library: an IOException that tells where it happened and which path.
package org.jalvirix.utils;

import java.io.IOException;

public class ExtIOException extends IOException {
    public static enum IOExceptionType {
        /** local disk */
        LOCAL
    }

    public ExtIOException(final String message, final IOExceptionType type, final String path) {
        this(message, null, type, path);
    }

    public ExtIOException(final String message, final Throwable cause, final IOExceptionType type, final String path) {
        super(message, cause);
    }

    /** e itself when it already is an ExtIOException, else e wrapped. */
    public static ExtIOException getInstance(final IOException e, final IOExceptionType type) {
        if (e instanceof ExtIOException) {
            return (ExtIOException) e;
        }
        return new ExtIOException(e.getMessage(), e, type, null);
    }
}
