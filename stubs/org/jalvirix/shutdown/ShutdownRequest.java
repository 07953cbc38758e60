// Stand-in for the maker's utility library: a request to end the application, handed to ShutdownController.
package org.jalvirix.shutdown;

public interface ShutdownRequest {
    /** Exit code the process ends with. */
    default int getExitCode() {
        return 0;
    }
}
