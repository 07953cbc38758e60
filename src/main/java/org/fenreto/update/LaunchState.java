package org.fenreto.update;

/**
 * Lifecycle stage of the launcher. Anything past START means the application was launched, so
 * downloaded packages stay pending for the next start.
 */
public enum LaunchState {
    /**
     * Logged by name through setLaunchState; renaming a constant changes the log text.
     */
    START,
    LAUNCHING_JD,
    JD_RUNNING
}
