// Stand-in for the maker's utility library: a signature check failed.
package org.jalvirix.utils.crypto;

public class SignatureViolationException extends Exception {
    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
