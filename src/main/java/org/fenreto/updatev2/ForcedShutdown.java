package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * Ends the process without asking: after update-on-exit, -exitafterupdate or a restart.
 */
public class ForcedShutdown implements ShutdownRequest {

    @Override
    public String toString() {
        // Fixed name, so the request reads clearly when printed.
        return "ForcedShutdown";
    }
}
