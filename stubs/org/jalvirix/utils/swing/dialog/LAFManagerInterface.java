// Stand-in for the maker's utility library: the look and feel the dialogs use.
package org.jalvirix.utils.swing.dialog;

public interface LAFManagerInterface {
    /** Sets up the look and feel; called before the first dialog is shown. */
    void init();
}
