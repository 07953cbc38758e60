package org.fenreto.update.gui;

/**
 * A periodic refresh started by UIInterface.startPoll; it copies the clients' progress, speed and
 * ETA into the screen.
 */
public interface PollCallback {

    /**
     * An exception thrown here is logged, and polling goes on.
     */
    void run();
}
