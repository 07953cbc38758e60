package org.fenreto.update;

/**
 * The update callback vetoed a step of the update loop.
 */
public class CanceledException extends Exception {

    /**
     * The message is fixed; handlers match this exception by type, not by text.
     */
    public CanceledException() {
        super("Canceled");
    }
}
