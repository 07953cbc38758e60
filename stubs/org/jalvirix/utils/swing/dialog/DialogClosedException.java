// Stand-in for the maker's utility library: the dialog was closed without an answer.
package org.jalvirix.utils.swing.dialog;

public class DialogClosedException extends DialogNoAnswerException {
    public DialogClosedException() {
        super();
    }

    public DialogClosedException(final String message) {
        super(message);
    }
}
