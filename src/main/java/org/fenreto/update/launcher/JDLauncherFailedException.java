package org.fenreto.update.launcher;

/**
 * Starting the main application failed.
 */
public class JDLauncherFailedException extends Exception {

    /**
     * The cause holds the real failure; this type only marks the launch step.
     */
    public JDLauncherFailedException(final Throwable cause) {
        super(cause);
    }
}
