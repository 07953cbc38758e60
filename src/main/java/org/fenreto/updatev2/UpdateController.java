/*
 * A GUI-less singleton implementation of UpdateCallbackInterface for the running application.
 * Status texts go to the fine log, progress and icons are dropped, no proxy or credentials are
 * offered, and every doContinue question is answered yes, so a check runs through to a pending
 * package without asking the user. setHandler swaps the UpdateHandler and moves the interval
 * checker over to the new one. onResults only logs, and handleException logs every failure and
 * reports it as handled.
 */
package org.fenreto.updatev2;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;

import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.logging.LogController;

/**
 * The running application's update handler. Once the application runs, updates are checked in the
 * background and downloaded packages stay pending until the next start (or an explicit
 * installPendingUpdates).
 */
public class UpdateController implements UpdateCallbackInterface {

    private static final UpdateController INSTANCE = new UpdateController();

    public static UpdateController getInstance() {
        return INSTANCE;
    }

    private final LogSource  logger = LogController.getInstance().getLogger(UpdateController.class.getName());
    /**
     * volatile, so a handler swapped by setHandler is seen by other threads.
     */
    private volatile UpdateHandler handler;
    private volatile boolean running;
    private String           appID;
    private String           updaterAppID;

    private UpdateController() {
    }

    /**
     * The old handler's interval checker is stopped before the new one starts, so the two do not
     * overlap through this method; passing null only stops the old one. settings is read for the
     * log line, so it must not be null.
     */
    public void setHandler(UpdateHandler handler, UpdateSettings settings, String appID, String updaterAppID) {
        this.appID = appID;
        this.updaterAppID = updaterAppID;
        final UpdateHandler old = this.handler;
        if (old != null) old.stopIntervalChecker();
        this.handler = handler;
        logger.info("Update handler set for " + appID + "/" + updaterAppID + ", auto check: " + settings.isAutoUpdateCheckEnabled());
        if (handler != null) {
            handler.startIntervalChecker();
        }
    }

    @Override
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        // the application keeps no proxy credentials
        return null;
    }

    @Override
    public void updateGuiText(String text) {
        logger.fine(text);
    }

    @Override
    public void updateGuiProgress(double progress) {
    }

    @Override
    public void updateGuiIcon(ImageIcon icon) {
    }

    @Override
    public void setRunning(boolean b) {
        // Only stored here for isRunning; nothing in this class acts on it.
        running = b;
    }

    @Override
    public List<HTTPProxy> selectProxy(URL url) {
        // null: no proxy configured, connect directly
        return null;
    }

    @Override
    public Process runExeAsynch(List<String> call, File root) throws IOException {
        // The child writes to this process's console, and the Process is returned at once without
        // waiting for it to end.
        return new ProcessBuilder(call).directory(root).inheritIO().start();
    }

    @Override
    public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception {
        // Either flag means a newer revision exists. The log names both revision pairs, e.g.
        // "<app> 100->105, <updater> 20->20 pending for the next start".
        if (app || updater) {
            // the running application is not replaced under its feet: the next start installs
            logger.info(appID + " " + clientRevision + "->" + clientDestRevision + ", " + updaterAppID + " " + selfRevision + "->" + selfDestRevision + " pending for the next start");
        } else {
            logger.info("Up to date: " + appID + " " + clientRevision);
        }
    }

    @Override
    public void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue) {
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean handleException(Exception e) {
        // background checks fail silently (logged); the next interval tries again
        logger.log(e);
        // Returning true means the updater's default exception handler never runs while this
        // controller drives the loop.
        return true;
    }

    @Override
    public Locator getGuiLocator() {
        // No locator: this handler places no window.
        return null;
    }

    @Override
    public boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
        // Approves every update regardless of its size or its revisions.
        return true;
    }

    @Override
    public boolean doContinueReadyForExtracting(boolean app, boolean updater, File appFile, File updaterFile) {
        return true;
    }

    @Override
    public boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
        return true;
    }

    @Override
    public boolean doContinueLoopStarted() {
        return true;
    }

    /**
     * Adds no request parameters of its own.
     */
    @Override
    public void append(StringBuilder sb) {
    }
}
