package org.fenreto.updatev2;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.locator.Locator;

/**
 * The hooks of whoever drives the update loop: the updater's default handler until the application
 * runs, then the application's UpdateController.
 */
public interface UpdateCallbackInterface {

    HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url);

    void updateGuiText(String text);

    void updateGuiProgress(double progress);

    void updateGuiIcon(ImageIcon icon);

    /**
     * The loop sets this while it runs; isRunning reports it back.
     */
    void setRunning(boolean b);

    List<HTTPProxy> selectProxy(URL url);

    Process runExeAsynch(List<String> call, File root) throws IOException;

    /**
     * app and updater say which side has an update; each pair of revisions is from and to, e.g.
     * 120 and 125.
     */
    void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception;

    void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue);

    boolean isRunning();

    /**
     * @return true if the failure was handled; else the updater's default handler runs
     */
    boolean handleException(Exception e);

    Locator getGuiLocator();

    /**
     * Each doContinue* hook is asked before its stage; UpdateController always answers true.
     */
    boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision);

    boolean doContinueReadyForExtracting(boolean app, boolean updater, File appFile, File updaterFile);

    boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision);

    boolean doContinueLoopStarted();

    /**
     * Adds the handler's own "&key=value" parameters to update server requests.
     */
    void append(StringBuilder sb);
}
