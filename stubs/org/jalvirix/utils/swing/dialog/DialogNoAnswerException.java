// Stand-in for the maker's utility library: a dialog got no positive answer.
package org.jalvirix.utils.swing.dialog;

public class DialogNoAnswerException extends Exception {
    public DialogNoAnswerException() {
        super();
    }

    public DialogNoAnswerException(final String message) {
        super(message);
    }
}
