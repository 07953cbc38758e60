/*
 * Runnable for one update check. It puts the jar-diff choice into fresh UpdateOptions on the
 * client and runs the update loop. Cancellations and interrupts are only logged. Any other
 * exception goes to the current handler, and to runDefaultExceptionHandler when that handler
 * returns false.
 */
package org.fenreto.update;

import org.jalvirix.updatesys.transport.exchange.UpdateOptions;

/**
 * One update check: runs the update loop and hands failures to the handler.
 */
public class PendingUpdate implements Runnable {

    private final UpdateManager um;
    /**
     * Only written to the log line in run.
     */
    private final boolean       user;
    private final boolean       jarDiffEnabled;

    public PendingUpdate(UpdateManager um, boolean user, boolean jarDiffEnabled) {
        this.um = um;
        this.user = user;
        this.jarDiffEnabled = jarDiffEnabled;
    }

    @Override
    public void run() {
        um.getLogger().info("Update check, user: " + user + ", jar diff: " + jarDiffEnabled);
        try {
            final UpdateOptions options = new UpdateOptions();
            options.setJarDiffEnabled(jarDiffEnabled);
            um.getClient().setUpdateOptions(options);
            um.runUpdateLoop();
        } catch (CanceledException e) {
            um.getLogger().info("Update canceled");
        } catch (InterruptedException e) {
            um.getLogger().info("Update interrupted");
        } catch (Exception e) {
            if (!um.getHandler().handleException(e)) {
                um.runDefaultExceptionHandler(e);
            }
        }
    }
}
