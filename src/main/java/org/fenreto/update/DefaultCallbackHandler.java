/*
 * Fallback update callback. Every doContinue question is answered yes, and the GUI and proxy hooks
 * do nothing or return null. onResults decides whether to install now, asking through askInstall,
 * and hides or finishes the GUI depending on what is left pending. A thread that confirmed the
 * install dialog is remembered, so later questions on that thread are not asked again. Failures
 * are logged and shown through DialogHook, except cancellations and interrupts.
 */
package org.fenreto.update;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.updatev2.UpdateCallbackInterface;

/**
 * The updater's own answers, active until the application runs and whenever the application's
 * handler fails. Before the application is launched it installs what the loop downloaded, asking
 * the user first unless told not to.
 */
public class DefaultCallbackHandler implements UpdateCallbackInterface {

    private final UpdateManager         um;
    private volatile boolean            doNotAsk;
    private volatile boolean            running;
    /**
     * Keyed by thread in a WeakHashMap, so a confirmation is dropped once its thread is garbage
     * collected. WeakHashMap itself is not thread-safe, which is why every access synchronizes on
     * this map.
     */
    private final Map<Thread, Boolean>  confirmed = new WeakHashMap<Thread, Boolean>();

    public DefaultCallbackHandler(UpdateManager um) {
        this.um = um;
    }

    public void setDoNotAsk(boolean doNotAsk) {
        this.doNotAsk = doNotAsk;
    }

    /**
     * A confirmed thread installs without asking again.
     */
    public void setThreadConfirmed(Thread t, boolean b) {
        synchronized (confirmed) {
            if (b) {
                confirmed.put(t, Boolean.TRUE);
            } else {
                confirmed.remove(t);
            }
        }
    }

    private boolean isConfirmed() {
        synchronized (confirmed) {
            return confirmed.containsKey(Thread.currentThread());
        }
    }

    /**
     * @return false if the user wants to install later
     */
    private boolean askInstall() {
        // Any one of these conditions skips the dialog and counts as yes: doNotAsk, a confirmed
        // calling thread, a forced update, or the setting that disables asking.
        if (doNotAsk || isConfirmed() || um.isForceUpdateFlag() || !um.getSettings().isDoAskMeBeforeInstallingAnUpdateEnabled()) return true;
        try {
            DialogHook.showConfirmDialog(0, org.fenreto.update.locale.T.T.confirmdialog_new_update_available_frametitle(), org.fenreto.update.locale.T.T.confirmdialog_new_update_available_for_install_message_launcher(), null, org.fenreto.update.locale.T.T.confirmdialog_new_update_available_answer_now_install(), org.fenreto.update.locale.T.T.confirmdialog_new_update_available_answer_later_install());
            // Reached only when the dialog returns normally. Closing and cancelling throw
            // exceptions that are caught below as DialogNoAnswerException and mean "later".
            setThreadConfirmed(Thread.currentThread(), true);
            return true;
        } catch (DialogNoAnswerException e) {
            um.getLogger().info("Install later");
            return false;
        }
    }

    @Override
    public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception {
        um.getLogger().info("Results: app " + app + " " + clientRevision + "->" + clientDestRevision + ", updater " + updater + " " + selfRevision + "->" + selfDestRevision + ", launched " + jdLaunched);
        // the running application is not replaced: the next start installs
        if (!jdLaunched && um.hasPendingUpdates() && askInstall()) {
            // a new updater comes first; it restarts the program, which then installs the rest
            if (um.hasPendingSelfupdate()) {
                um.runFinishSelfUpdate();
            }
            if (um.hasPendingClientUpdates()) {
                // Runs after the self-update step within the same check. It installs the pending
                // AWF packages only when the application was not launched and askInstall agreed.
                um.installPendingAWFFiles();
            }
        }
        // Checked again after installing. If packages remain pending, for example because the user
        // chose later or the application was launched, the GUI is hidden without being finished.
        // Otherwise it is marked finished.
        if (um.hasPendingUpdates()) {
            um.setGuiVisible(false, false);
        } else {
            um.setGuiFinished(null);
        }
    }

    @Override
    public boolean handleException(Exception e) {
        // Logged before any filtering, so cancellations and interrupts also reach the log.
        um.getLogger().log(e);
        // the user or a veto stopped it, also when wrapped (a canceled countdown): nothing to show
        if (Exceptions.getInstanceof(e, CanceledException.class) != null || Exceptions.getInstanceof(e, InterruptedException.class) != null) return true;
        // A SelfUpdateException is shown as a plain error with its message. Other exceptions get a
        // dialog with the stack trace, and String.valueOf passes a null message on as the text
        // "null".
        if (e instanceof SelfUpdateException) {
            DialogHook.showErrorDialog(0, "Selfupdate Error", e.getMessage());
        } else {
            DialogHook.showExceptionDialog(0, org.fenreto.update.locale.T.T.errordialog_frametitle(), String.valueOf(e.getMessage()), e);
        }
        // True tells PendingUpdate the exception was handled, so its runDefaultExceptionHandler
        // fallback is not called.
        return true;
    }

    @Override
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        return null;
    }

    /**
     * The updater's own screen already shows it; only an application handler has more to update.
     */
    @Override
    public void updateGuiText(String text) {
    }

    @Override
    public void updateGuiProgress(double progress) {
    }

    @Override
    public void updateGuiIcon(ImageIcon icon) {
    }

    @Override
    public void setRunning(boolean b) {
        // Volatile, so a value set by one thread is seen by others without locking.
        running = b;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public List<HTTPProxy> selectProxy(URL url) {
        return null;
    }

    @Override
    public Process runExeAsynch(List<String> call, File root) throws IOException {
        // The child starts in root and shares this process's standard input, output and error. It
        // is returned without waiting; SelfUpdateClient.runSelfTest does the waiting itself.
        return new ProcessBuilder(call).directory(root).inheritIO().start();
    }

    @Override
    public void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue) {
    }

    @Override
    public Locator getGuiLocator() {
        return null;
    }

    @Override
    public boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
        // All four doContinue callbacks return true, so this handler never stops the update loop
        // at a step.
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

    @Override
    public void append(StringBuilder sb) {
    }
}
