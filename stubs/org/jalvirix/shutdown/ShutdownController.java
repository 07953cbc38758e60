// Stand-in for the maker's utility library: ends the application.
package org.jalvirix.shutdown;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class ShutdownController {
    private static final ShutdownController INSTANCE = new ShutdownController();

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    private LogInterface logger;
    private boolean      exiting;

    private ShutdownController() {
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    /**
     * The application exits shortly after; a caller that exits with its own code right after the
     * request (the launcher's failure paths) does so first.
     */
    public void requestShutdown() {
        getLogger().info("Shutdown requested");
        final Thread exit = new Thread("ShutdownRequest") {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (final InterruptedException e) {
                    return;
                }
                requestShutdown(new ShutdownRequest() {
                });
            }
        };
        exit.setDaemon(true);
        exit.start();
    }

    public void requestShutdown(final boolean silent) {
        requestShutdown();
    }

    /** Exits with the request's code. An exit already under way is not waited for (a second System.exit would block forever). */
    public void requestShutdown(final ShutdownRequest request) {
        getLogger().info("Shutdown requested: " + request);
        synchronized (this) {
            if (exiting) {
                return;
            }
            exiting = true;
        }
        System.exit(request.getExitCode());
    }

    private LogInterface getLogger() {
        return logger == null ? LoggerFactory.getDefaultLogger() : logger;
    }
}
