package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * Ends a selftest process; the result went into the report file, so the exit code is 1 like the
 * caller's own exit.
 */
public class SmartRlyExitRequest implements ShutdownRequest {

    @Override
    public int getExitCode() {
        // Always 1, whatever the test result; the installing updater reads the report file, not
        // the exit code.
        return 1;
    }

    @Override
    public String toString() {
        return "SmartRlyExitRequest";
    }
}
