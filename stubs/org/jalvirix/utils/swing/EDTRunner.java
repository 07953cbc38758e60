// Stand-in for the maker's utility library: runs runInEDT() on the Swing event thread once constructed.
package org.jalvirix.utils.swing;

import javax.swing.SwingUtilities;

public abstract class EDTRunner {
    /** Runs at once when already on the event thread, else queued there (the caller does not wait). */
    public EDTRunner() {
        if (SwingUtilities.isEventDispatchThread()) {
            runInEDT();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    runInEDT();
                }
            });
        }
    }

    protected abstract void runInEDT();
}
