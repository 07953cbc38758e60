// Stand-in for the maker's utility library: ends the application cleanly (hooks first, then exit).
package org.jalvirix.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class ShutdownController {
    private static final ShutdownController INSTANCE = new ShutdownController();

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    private final List<Runnable> hooks = new ArrayList<Runnable>();
    private LogInterface         logger;
    private boolean              hooksDone;
    private boolean              exiting;

    private ShutdownController() {
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    private LogInterface getLogger() {
        return logger == null ? LoggerFactory.getDefaultLogger() : logger;
    }

    /** Hooks run once, in order, on the first shutdown request. */
    public synchronized void addShutdownEvent(final Runnable hook) {
        hooks.add(hook);
    }

    /** Runs the hooks; the caller exits itself (with its own exit code). */
    public void requestShutdown() {
        runHooks();
    }

    /**
     * Runs the hooks, then exits with the request's code. An exit already under way is not
     * waited for (a second System.exit would block forever).
     */
    public void requestShutdown(final ShutdownRequest request) {
        getLogger().info("Shutdown requested: " + request);
        runHooks();
        exit(request == null ? 0 : request.getExitCode());
    }

    /**
     * Runs the hooks; silent or not, the process is left running: both callers exit right after
     * or hand back to code that does.
     */
    public void requestShutdown(final boolean silent) {
        runHooks();
    }

    private void exit(final int code) {
        synchronized (this) {
            if (exiting) {
                return;
            }
            exiting = true;
        }
        System.exit(code);
    }

    private void runHooks() {
        final List<Runnable> todo;
        synchronized (this) {
            if (hooksDone) {
                return;
            }
            hooksDone = true;
            todo = new ArrayList<Runnable>(hooks);
        }
        for (final Runnable r : todo) {
            try {
                r.run();
            } catch (final Throwable e) {
                getLogger().log(e);
            }
        }
    }
}
