// Stand-in for the maker's utility library: another instance already holds the single-instance lock.
package org.jalvirix.utils.singleapp;

public class AnotherInstanceRunningException extends Exception {
    public AnotherInstanceRunningException(final String message) {
        super(message);
    }
}
