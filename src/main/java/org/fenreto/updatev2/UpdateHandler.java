/*
 * Declares the calls the running application makes on the updater: update checks and the interval
 * checker, queries for and installation of pending updates, install logs, extension install and
 * uninstall, and control of the updater window.
 */
package org.fenreto.updatev2;

import java.awt.Window;
import java.io.IOException;
import java.util.List;

import org.jalvirix.utils.logging2.LogSource;

/**
 * What the running application may ask of the updater (implemented by UpdateManager).
 */
public interface UpdateHandler {

    InstallLog createAWFInstallLog() throws InterruptedException, IOException;

    String getAppID();

    Window getGuiFrame();

    LogSource getLogger();

    List<String> getRequestedInstalls();

    List<String> getRequestedUnInstalls();

    boolean hasPendingClientUpdates();

    boolean hasPendingSelfupdate();

    boolean hasPendingUpdates();

    void installExtension(String... parameters) throws InterruptedException;

    List<InstallLog> clearInstallLogs();

    void installPendingUpdates(InstallLog log);

    boolean isExtensionInstalled(String id);

    boolean isGuiVisible();

    void runUpdateCheck(boolean user);

    void setGuiFinished(String message);

    void setGuiVisible(boolean visible, boolean toFront);

    /**
     * UpdateController.setHandler calls stopIntervalChecker on the old handler before
     * startIntervalChecker on the new one.
     */
    void startIntervalChecker();

    void uninstallExtension(String... parameters) throws InterruptedException;

    void waitForUpdate() throws InterruptedException;

    void stopIntervalChecker();

    void requestFullExtensionUpdate(String... parameters);

    void setGuiAlwaysOnTop(boolean enabled);
}
