package org.fenreto.update.lastchance;

import java.io.File;

import org.fenreto.logging.LogController;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.client.lastchance.LastChanceUtils;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;

/**
 * The rescue step: asks the update server whether a "last chance" jar is published for the
 * application's or the updater's client and, if so, downloads, checks, decrypts and runs it.
 */
public class LastChanceManager {

    /**
     * One instance, so concurrent callers share the running flag.
     */
    private static final LastChanceManager INSTANCE = new LastChanceManager();

    public static LastChanceManager getInstance() {
        return INSTANCE;
    }

    /**
     * The setters may run on any thread; run reads these fields without the lock.
     */
    private volatile LogSource      logger;
    private volatile UpdateClient[] clients;
    private volatile boolean        selfTest;
    private final Object            lock = new Object();
    /**
     * Guarded by lock.
     */
    private boolean                 running;

    private LastChanceManager() {
    }

    public void setLogger(final LogSource logger) {
        this.logger = logger;
    }

    private LogSource getLogger() {
        LogSource ret = logger;
        if (ret == null) {
            // Used when no logger was set before the first log line.
            ret = LogController.getInstance().getLogger("LastChanceManager");
            logger = ret;
        }
        return ret;
    }

    public void setClients(final UpdateClient client, final UpdateClient selfUpdateClient) {
        // The application's client is tried first and then the updater's; the first to run a jar
        // ends the search. A null client is skipped.
        clients = new UpdateClient[] { client, selfUpdateClient };
    }

    public void setSelfTest(final boolean selfTest) {
        this.selfTest = selfTest;
    }

    /**
     * A second caller while a run is going on waits for it and returns, so the same rescue jar is
     * not fetched and run twice. Never throws.
     */
    public void run() {
        synchronized (lock) {
            if (running) {
                try {
                    // Waits in a loop, because wait can return before the running call has cleared
                    // the flag.
                    while (running) {
                        lock.wait();
                    }
                } catch (final InterruptedException e) {
                    // An interrupted waiter returns at once and keeps the interrupt flag.
                    Thread.currentThread().interrupt();
                }
                return;
            }
            // Set under the lock, so only one caller does the fetch.
            running = true;
        }
        try {
            final UpdateClient[] list = clients;
            if (list == null) {
                // The failure came before the update manager made its clients.
                getLogger().info("LastChance: no update clients yet");
                return;
            }
            for (final UpdateClient client : list) {
                try {
                    if (client != null && run(client)) {
                        return;
                    }
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (final Throwable e) {
                    // The other client's rescue jar may still help.
                    getLogger().log(e);
                }
            }
        } finally {
            synchronized (lock) {
                // Cleared in finally, so waiters are released however the run ended.
                running = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns true when a rescue jar was run for this client.
     */
    private boolean run(final UpdateClient client) throws Exception {
        final String id = client.getSetup().getApplicationIdentifier();
        final LastChanceResponseInterface response = client.requestLastChance();
        if (response == null) {
            getLogger().info("LastChance: nothing published for " + id);
            return false;
        }
        getLogger().info("LastChance: rescue jar published for " + id);
        // The file names carry the client's id, so the two clients' downloads do not overwrite
        // each other.
        final File download = Application.getTempResource("lastchance/" + id + ".download");
        final File jar = Application.getTempResource("lastchance/" + id + ".jar");
        // A jar left by an earlier run must not be taken for this one's.
        jar.delete();
        try {
            // Runs the jar's RescueMe, else starts it with java -jar when it is executable.
            if (LastChance.DefaultLastChanceHandleException(new LastChanceException(client, response), download, jar)) {
                return true;
            }
            // The jar arrived intact but had neither: its LastChanceInterface classes get the root.
            if (jar.isFile()) {
                LastChanceUtils.runLastChanceInterface(jar, Application.getTemp().getParent());
                return true;
            }
            getLogger().info("LastChance: rescue jar for " + id + " could not be fetched or run");
            return false;
        } finally {
            if (selfTest) {
                // In self-test the jar is removed even after it ran, so the next test starts
                // empty.
                jar.delete();
            }
        }
    }
}
