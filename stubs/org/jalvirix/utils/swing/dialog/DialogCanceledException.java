// Stand-in for the maker's utility library: the user pressed cancel/no.
package org.jalvirix.utils.swing.dialog;

public class DialogCanceledException extends DialogNoAnswerException {
    public DialogCanceledException() {
        super();
    }
}
