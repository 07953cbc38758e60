/*
 * Checked exception thrown when the last-chance jar cannot be launched, built from either a cause
 * or a message.
 */
package org.jalvirix.updatesys.client.lastchance;

public class LastChanceFailedException extends Exception {

    public LastChanceFailedException(final Throwable e) {
        super(e);

    }

    public LastChanceFailedException(final String message) {
        super(message);
    }

}
