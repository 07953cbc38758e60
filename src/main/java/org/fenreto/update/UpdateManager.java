/*
 * Coordinates two update clients, one for the application (`client`) and one for the updater
 * itself (`selfUpdateClient`), through checking, package creation, download and installation,
 * while a progress UI is refreshed by poll callbacks and a swappable callback handler can approve,
 * veto or react at each stage. Long work runs on a single UpdateThread held in `thread`; callers
 * that already run on an UpdateThread execute the work inline instead of spawning another.
 * Downloaded application packages are parked as .awf files with a JSON .info sidecar in the temp
 * "update" folder, and are installed later by installPendingAWFFiles, reached from finish at
 * launch or from installPendingUpdates. runUpdateLoop stores the current revisions in atomic
 * fields that the URL builder appends to every server request, so those fields must be filled
 * before any request is made.
 */
package org.fenreto.update;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.storage.config.handler.DefaultFactoryInterface;
import org.jalvirix.storage.config.handler.KeyHandler;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DeduplicationException;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.NonInterruptibleRunnableReturn;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.formatter.SizeFormatter;
import org.jalvirix.utils.formatter.TimeFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.logging.LogController;
import org.fenreto.update.awf.AWFArchive;
import org.fenreto.update.gui.PollCallback;
import org.fenreto.update.gui.UpdateGuiWrapper;
import org.fenreto.update.gui.UpdateOnExitGuiWrapper;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.launcher.Timeout;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.InternetConnectionSettings;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateHandler;
import org.fenreto.updatev2.UpdateSettings;

/**
 * Shared state is split by lock: `thread`, `enabled` and extension requests are changed under the
 * manager's own monitor, while `installLogs` uses its own list monitor, and `handler` is an
 * AtomicReference so readers never need a lock.
 */
public class UpdateManager implements UpdateHandler {

    public static final String  RESTART       = "restart";

    /**
     * Built in the constructor inside NonInterruptibleRunnable.startAndWait, so an interrupt
     * cannot abort construction halfway; installation of pending .awf packages always goes through
     * this client.
     */
    private final JDUpdateClient client;
    private final UpdateSettings settings;
    /**
     * Created after `client`, because its constructor receives `client` and this manager.
     */
    private final SelfUpdateClient selfUpdateClient;
    /**
     * Not final because setUpdateOnExitFlag rebuilds it with createGui when update-on-exit mode is
     * switched off.
     */
    private UIInterface           gui;
    private final LogSource       logger;

    /**
     * Holds either `defaultHandler` or a fault-tolerant wrapper built by setHandler; after the
     * constructor it is never null, since setHandler maps a null callback to `defaultHandler`.
     */
    private final AtomicReference<UpdateCallbackInterface> handler        = new AtomicReference<UpdateCallbackInterface>(null);
    private final DefaultCallbackHandler                   defaultHandler;
    private UpdateThread                                   thread;
    private final Setup                                    clientSetup;
    /**
     * Starts at construction time, so the interval checker waits one full interval before its
     * first check; startUpdate and the retry paths reset it to the current time.
     */
    private long                                           latestUpdateCheck = System.currentTimeMillis();
    /**
     * onResults receives `launchState != START` as its last argument, so any state other than
     * START is reported as "already launched".
     */
    private LaunchState                                    launchState       = LaunchState.START;

    /**
     * Both running flags are written only by updateRunningVariables and read by avg, max, sum and
     * the poll callbacks, so those helpers reflect the most recent refresh, not live client state.
     */
    private boolean                                        runningSelfupdate;
    private boolean                                        runningClientupdate;
    /**
     * Handed to onResults; runUpdateLoop resets both to null before moving packages, so a failed
     * move leaves them null rather than pointing at an older file.
     */
    private File                                           packageAWFFile;
    private File                                           packageAWFSelfupdateFile;
    /**
     * Cleared while installPendingUpdates holds the monitor; startUpdate, when called from a
     * non-update thread, returns without starting anything if it is false.
     */
    private boolean                                        enabled           = true;
    /**
     * Each of these starts at -1 until runUpdateLoop reads the real revisions; the URL builder
     * sends them as the urev, surev and srev parameters, so requests made before the first loop
     * carry -1.
     */
    private final AtomicInteger                            selfUpdaterRevision      = new AtomicInteger(-1);
    private final AtomicInteger                            selfUpdaterSuperRevision = new AtomicInteger(-1);
    private final AtomicInteger                            clientSuperRevision      = new AtomicInteger(-1);

    /**
     * stopIntervalChecker sets this to null and interrupts the thread; the checker thread tests it
     * for null before starting an update and ends on interruption.
     */
    private Thread                                         intervalChecker;
    private boolean                                        restartEnabled     = true;
    private boolean                                        forceUpdateFlag;

    /**
     * The global user agent is set first so that every HttpBackend created later by the clients
     * uses it. The construction order matters: `client` before `selfUpdateClient`, both before
     * LastChanceManager, and the update-on-exit flag before createGui, since createGui reads that
     * flag to pick the window type.
     */
    public UpdateManager(UpdateSettings settings, boolean updateOnExitMode) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        HttpBackend.setGlobalUserAgent(USER_AGENT);

        this.settings = settings;
        this.logger = LogController.getInstance().getLogger(UpdateManager.class.getName());

        long t = System.currentTimeMillis();
        // Loads the update client's setup from a JSON config; the default factory is swapped right
        // away so a missing namespace is handled before either client reads the setup.
        clientSetup = JsonConfig.create("cfg/updateclient/Setup", Setup.class);
        // The previous factory is kept so that every key other than "namespace" still gets its
        // original default.
        final DefaultFactoryInterface previousDefaultFactory = clientSetup._getStorageHandler().getDefaultFactory();
        clientSetup._getStorageHandler().setDefaultFactory(new DefaultFactoryInterface() {

            @Override
            public Object getDefaultValue(KeyHandler<?> handler, Object lastValidValue) {
                // A missing namespace is logged as a warning and replaced by a fixed fallback
                // value instead of failing client construction.
                if (handler.getKey().equals("namespace")) {
                    logger.warning("Namspace not set!");
                    return "JD";
                } else {
                    return previousDefaultFactory.getDefaultValue(handler, lastValidValue);
                }
            }

        });
        // Each `t` reset followed by a fine log entry records how many milliseconds the preceding
        // construction step took.
        logger.fine("ClientSetup " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // The checked key-spec and algorithm exceptions from the client constructor are wrapped in
        // WTFException, so only IOException and runtime errors leave this block.
        client = new NonInterruptibleRunnable<JDUpdateClient, IOException>() {

            @Override
            public JDUpdateClient run() throws IOException, InterruptedException {
                try {
                    return new JDUpdateClient(clientSetup, createImplBuilder());
                } catch (InvalidKeySpecException e) {
                    throw new WTFException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new WTFException(e);
                }
            }

        }.startAndWait();
        logger.fine("Client " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // Same wrapping as for `client`; the self-update client gets the already built application
        // client, so this order cannot be swapped.
        selfUpdateClient = new NonInterruptibleRunnable<SelfUpdateClient, IOException>() {

            @Override
            public SelfUpdateClient run() throws IOException, InterruptedException {
                try {
                    return new SelfUpdateClient(client, UpdateManager.this);
                } catch (InvalidKeySpecException e) {
                    throw new WTFException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new WTFException(e);
                }
            }

        }.startAndWait();
        logger.fine("selfUpdateClient " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        // LastChanceManager needs both clients, so this must follow their construction.
        LastChanceManager.getInstance().setClients(client, selfUpdateClient);
        logger.fine("LastChanceInit " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // Safe to call while `defaultHandler` is still null: its only branch that touches
        // `defaultHandler` runs when the flag switches to false, and the flag starts out false, so
        // passing false changes nothing and passing true only sets the flag.
        setUpdateOnExitFlag(updateOnExitMode);
        logger.fine("setUpdateOnExitFlag " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        // Uses the flag set just above: headless gives the headless wrapper, otherwise
        // update-on-exit mode gives the on-exit wrapper and normal mode the regular window.
        this.gui = createGui();

        logger.fine("CreateGui " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // In update-on-exit mode the default handler is told not to ask, so updates proceed
        // without confirmation dialogs.
        defaultHandler = new DefaultCallbackHandler(this);
        defaultHandler.setDoNotAsk(updateOnExitMode);
        logger.fine("DefaultHandler " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // Installs the default handler so getHandler never returns null in later calls.
        handler.set(defaultHandler);
        logger.fine("SetDefaultHandler " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // Registers this manager with the proxy selector; selectProxy and updateProxyAuth on this
        // class throw IllegalStateException until setHandler installs a non-default handler.
        ProxySelector.getInstance().setUpdateManager(this);
        logger.fine("ProxySelector " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();

    }

    /**
     * Combined progress for whichever updates are running: both gives the mean, one gives that
     * value, none gives -1. Example: client 40, self 60 with both running gives 50; with only the
     * client running gives 40.
     */
    protected double avg(double client, double self) {
        if (this.runningClientupdate && this.runningSelfupdate) { return (client + self) / 2.0d; }
        if (this.runningClientupdate) { return client; }
        if (this.runningSelfupdate) { return self; }
        return -1;
    }

    /**
     * returns an install log for awf packages . this log is just constructed by the pending awf packages.
     * 
     * @return
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public InstallLog createAWFInstallLog() throws InterruptedException, IOException {
        // Builds an InstallLog only by listing the contents of each pending .awf archive, without
        // installing anything; a poll callback mirrors the client's module progress meanwhile, and
        // stopPoll in finally ends the polling even when listing fails.
        try {
            this.gui.startPoll(new PollCallback() {

                @Override
                public void run() {
                    gui.setProgress(client.getModuleProgressValue());
                }
            });
            final InstallLog installLog = new InstallLog();
            for (final AWFUpdatePackage awf : client.getAWFFilesToInstall()) {

                // Every package, including zero-length ones, is recorded as a source package; only
                // non-empty files are opened as archives, since an empty package has no entries to
                // list.
                installLog.getSourcePackages().add(awf.getFile());
                if (awf.getFile().length() > 0) {
                    AWFArchive archive = new AWFArchive(client, awf);

                    archive.setProgress(client.getModuleProgress());
                    // Each archive advances the shared module progress by a step volume of 0.1.
                    archive.getProgress().setStepVolume(0.1d);
                    for (String f : archive.list()) {
                        installLog.add(f);
                    }

                }
            }
            return installLog;
        } finally {
            this.gui.stopPoll();
        }
    }

    /**
     * Headless is checked before the update-on-exit flag, so a headless process always gets the
     * headless wrapper whatever the flag says.
     */
    private UIInterface createGui() {
        if (Application.isHeadless()) {
            return new HeadlessUpdateGuiWrapper(this);
        } else if (isUpdateOnExitFlag()) {
            return new UpdateOnExitGuiWrapper(this);
        } else {
            return new UpdateGuiWrapper(this);
        }
    }

    private ImplBuilder createImplBuilder() {
        // The connection settings are loaded once per builder and read again by each timeout call,
        // so changed settings apply to later connections.
        final InternetConnectionSettings config = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);
        return new ImplBuilder() {

            @Override
            public HttpClientInterface createHTTPClient(final UpdateClient client) {
                // The instance initializer attaches the shared ProxySelector to every HTTP client
                // the update clients create, so proxy choice goes through this manager's handler.
                return new HttpClientImpl(client.getLogger()) {
                    {
                        setProxySelector(ProxySelector.getInstance());
                    }

                    @Override
                    protected HttpBackend createHTTPBackend() {
                        return new HttpBackend(this) {

                            @Override
                            public int getConnectTimeout() {
                                // Timeouts are floored at 5000 ms. Example: a configured 2000 ms
                                // gives 5000 ms; a configured 30000 ms stays 30000 ms.
                                return Math.max(5000, config.getHttpConnectTimeout());
                            }

                            @Override
                            public int getReadTimeout() {
                                return Math.max(5000, config.getHttpReadTimeout());
                            }

                        };
                    }
                };
            }

            @Override
            public LogInterface createLogger(final UpdateClient client) {
                // Every client shares this manager's logger, so client and manager messages end up
                // in one log source.
                return logger;
            }

            @Override
            public PathBuilder createPathbuilder(UpdateClient updateClient) {
                return new PathBuilderImpl(updateClient);
            }

            @Override
            public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
                return new UrlFactoryImpl(client) {
                    // Appends revision, client type and handler parameters to each request URL;
                    // each of the three blocks catches its own failures, so an error in one still
                    // lets the later parameters be added.
                    @Override
                    protected void append(final StringBuilder sb) throws InterruptedException {
                        try {
                            final UpdateClient client = this.getClient();
                            if (client instanceof JDUpdateClient) {
                                JDUpdateClient jdUpdateClient = (JDUpdateClient) client;
                                // When the updater check is off, urev is sent as
                                // Integer.MAX_VALUE; runUpdateLoop turns the check on only around
                                // its first client check, so every other request reports the
                                // maximum.
                                if (!jdUpdateClient.isUpdaterCheckEnabled()) {
                                    sb.append("&urev=").append(Integer.MAX_VALUE);
                                } else {
                                    sb.append("&urev=").append(selfUpdaterRevision.get());
                                }
                                sb.append("&srev=").append(clientSuperRevision.get());
                                sb.append("&surev=").append(selfUpdaterSuperRevision.get());
                            }
                        } catch (RuntimeException e) {
                            UpdateManager.this.getLogger().log(e);
                        }
                        try {
                            // The client type is read from the "client.type" resource, trimmed and
                            // URL-encoded; without that file "Normal" is sent. Because "&ct=" is
                            // appended before the read, a read error leaves the parameter present
                            // with an empty value.
                            final File clienttype = Application.getResource("client.type");
                            if (clienttype.isFile()) {
                                sb.append("&ct=");
                                sb.append(encode(this.getClient().getFileSystem().secureReadFileToString(clienttype).trim()));
                            } else {
                                sb.append("&ct=Normal");
                            }
                        } catch (ExtIOException e) {
                            UpdateManager.this.getLogger().log(e);
                        } catch (RuntimeException e) {
                            UpdateManager.this.getLogger().log(e);
                        }
                        try {
                            // The active handler may add its own parameters last; with a wrapper
                            // handler a failing callback falls back to the default handler's
                            // append.
                            UpdateManager.this.getHandler().append(sb);
                        } catch (RuntimeException e) {
                            UpdateManager.this.getLogger().log(e);
                        }
                    }
                };
            }
        };
    }

    /**
     * Deletes every regular file in the temp "update" folder whose name ends in ".awf";
     * ".awf.info" sidecars do not match that suffix and stay.
     */
    public void deleteAllAwfs() {
        logger.info("Delete all awf files");
        for (final File awf : Application.getTempResource("update").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isFile() && name.endsWith(".awf");
            }
        })) {
            logger.info("Delete AWF: " + awf);

            // Each delete runs in a non-interruptible runnable, so an interrupt cannot stop a
            // deletion halfway; an ExtIOException is logged and the loop moves on to the next
            // file.
            new NonInterruptibleRunnableSimple() {

                @Override
                protected void execute() throws InterruptedException {
                    try {
                        getClient().getFileSystem().deleteFileIfExists(awf);
                    } catch (ExtIOException e) {
                        getLogger().log(e);
                    }
                }

            }.startAndWait();

        }
    }

    /**
     * called after jd has been launched and take care of installing awf files if there are pending awf
     * 
     * @throws ExtIOException
     */
    public void finish(boolean doNotAskAgain) throws ExtIOException {
        logger.info("Current State: ");
        logger.info("Do Not ask Flag: " + doNotAskAgain);
        logger.info("Settings: " + settings);
        logger.info("Client Revision: " + client.readSuperRevision().getId());
        logger.info("Client Revision incl. Pending Installpackages: " + client.readRevision().getId());
        logger.info("Updater Client Revision: " + selfUpdateClient.superReadRevision().getId());
        logger.info("Updater Client Revision incl. Pending Installpackages: " + selfUpdateClient.readRevision().getId());
        // Outside a jar build, installation is skipped unless the DEBUG_SELFTEST system property
        // is set.
        if (!DEBUG_SELFTEST && !Application.isJared(null)) {
            logger.info("Do not install Updates on Launch in IDE!!");
            return;
        }

        File tmpRoot = Application.getTempResource("update");
        boolean selfupdate = hasPendingSelfupdate();
        String[] list;
        // Work exists when the temp "update" folder exists and is not empty (a null listing also
        // counts as not empty), or when a self-update is pending. Example: folder missing and no
        // self-update gives "Nothing to do".
        if (!(!tmpRoot.exists() || ((list = tmpRoot.list()) != null && list.length == 0)) || selfupdate) {
            List<AWFUpdatePackage> filesToInstall = client.getAWFFilesToInstall();
            logger.info("AWF Packages pending: " + filesToInstall);
            logger.info("SelfUpdate pending: " + selfupdate + " (" + selfUpdateClient.getPendingLogList() + ")");

            try {
                // we have pending awfs

                if (filesToInstall.size() <= 0 && !selfupdate) { return; }

                // The confirmation dialog is shown only when neither the caller's flag nor the
                // settings skip it; closing or cancelling it returns without installing.
                if (!doNotAskAgain && settings.isDoAskMeBeforeInstallingAnUpdateEnabled()) {

                    try {
                        logger.info("Ask to install Updates");
                        DialogHook.showConfirmDialog(0, org.fenreto.update.locale.T.T.confirmdialog_new_update_available_frametitle(), org.fenreto.update.locale.T.T.confirmdialog_new_update_available_for_install_message_launcher(), null, org.fenreto.update.locale.T.T.confirmdialog_new_update_available_answer_now_install(), org.fenreto.update.locale.T.T.confirmdialog_new_update_available_answer_later_install());
                        logger.info("User Confirmed");
                    } catch (DialogClosedException e) {
                        logger.info("User denied Update Installation");

                        return;
                    } catch (DialogCanceledException e) {
                        logger.info("User denied Update Installation");
                        return;
                    }
                }
                // The update thread is started and joined while the manager's monitor is held, so
                // startUpdate, installExtension and installPendingUpdates from other threads block
                // until installation ends.
                synchronized (this) {
                    Runnable runable = new Runnable() {

                        public void run() {
                            try {

                                setGuiVisible(true, true);
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_checkselfupdate());

                                logger.info("Waiting for Core.jar");
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_waitingforapplication());
                                // Installation needs Core.jar to be movable, which happens once
                                // the running application has released it; if the file does not
                                // exist the wait is skipped.
                                File core = Application.getResource("Core.jar");
                                Timeout timeout = new Timeout(30000);

                                if (core.exists()) {
                                    gui.setProgress(-1);
                                    // Polls once per second; every 30 seconds a dialog asks the
                                    // user to close the application. An answer resets the timeout
                                    // and waiting continues; DialogNoAnswerException ends the
                                    // runnable without installing.
                                    while (!canMove(core)) {
                                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_waitingforapplication2(core.getAbsolutePath()));
                                        Thread.sleep(1000);
                                        if (timeout.hasTimedOut()) {
                                            try {
                                                DialogHook.showConfirmDialog(0, org.fenreto.update.locale.T.T.errordialog_frametitle(), org.fenreto.update.locale.T.T.close_jd(core.getAbsolutePath()), null, null, org.fenreto.update.locale.T.T.lit_cancel_install());
                                                timeout.reset();
                                            } catch (DialogNoAnswerException e) {

                                                return;
                                            }
                                        }
                                    }
                                }
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_installing());
                                // The 2000 ms timeout is started before installing, so after the
                                // loop the completion message stays visible for the rest of those
                                // two seconds. Example: a 500 ms install leaves a 1500 ms sleep; a
                                // 3 s install leaves none.
                                timeout = new Timeout(2000);
                                setGuiVisible(true, true);
                                logger.info("Install AWF Files");
                                // Marks this thread as already confirmed in the default handler so
                                // it does not ask again during the loop.
                                defaultHandler.setThreadConfirmed(Thread.currentThread(), true);
                                runUpdateLoop();

                                logger.info("Done");
                                gui.onHead();
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_complete());
                                gui.setProgress(100);
                                if (!timeout.hasTimedOut()) {
                                    Thread.sleep(timeout.getRemainingTime());

                                }
                            } catch (Exception e) {

                                // Any failure inside the runnable goes to the current handler; the
                                // finally block clears `thread` so later updates can start.
                                getHandler().handleException(e);
                            } finally {

                                thread = null;
                            }
                        }
                    };
                    // If the caller is already an UpdateThread the work runs inline, which avoids
                    // starting and joining a second update thread.
                    if (Thread.currentThread() instanceof UpdateThread) {
                        runable.run();
                    } else {
                        thread = new UpdateThread(runable, "Finish Installer");

                        thread.start();
                        thread.join();

                    }
                }
            } catch (InterruptedException e) {
                // Interruption while waiting for the installer thread is only logged; the outer
                // finally still hides the window.
                LoggerFactory.getDefaultLogger().log(e);
            } finally {
                setGuiVisible(false, false);
            }

        } else {
            logger.info("Nothing to do. return");
            return;
        }

    }

    /**
     * Checks whether a File can be moved by moving it away and back again.
     * 
     * @param core
     * @return
     */
    private boolean canMove(final File core) {
        final FileAccessHandler fileSystem = getClient().getFileSystem();
        // Boolean.TRUE.equals turns a null result from startAndWait into false instead of throwing
        // on unboxing.
        return Boolean.TRUE.equals(new NonInterruptibleRunnableReturn<Boolean>() {

            @Override
            protected Boolean execute() throws InterruptedException {
                try {
                    final File tmp = new File(core.getAbsolutePath() + "." + System.currentTimeMillis());
                    fileSystem.moveFile(core, tmp, true);
                    fileSystem.moveFile(tmp, core, false);

                    return true;
                } catch (ExtIOException e) {
                    getLogger().log(e);
                    return false;
                }
            }

        }.startAndWait());

    }

    @Override
    public String getAppID() {
        return this.client.getSetup().getApplicationIdentifier();
    }

    public JDUpdateClient getClient() {
        return this.client;
    }

    public Setup getClientSetup() {
        return this.clientSetup;
    }

    /**
     * Returns -1 when the client has no update or when reading the destination revision throws
     * anything.
     */
    private int getDestRevision(UpdateClient client) {
        try {
            if (client.getUpdate() == null) return -1;
            return client.getDestRevision().getId();

        } catch (Exception e) {

        }
        return -1;

    }

    public UIInterface getGui() {
        return this.gui;
    }

    @Override
    public Window getGuiFrame() {
        return gui.getWindow();
    }

    public UpdateCallbackInterface getHandler() {
        return this.handler.get();
    }

    /**
     * Any failure to determine the jar name falls back to a fixed default name.
     */
    public String getJarName() {
        try {
            return Application.getJarName(null);
        } catch (Exception e) {
            return "FenreTo.jar";
        }
    }

    public long getLatestUpdateCheck() {
        return latestUpdateCheck;
    }

    public LaunchState getLaunchState() {
        return launchState;
    }

    @Override
    public LogSource getLogger() {
        return this.logger;
    }

    /**
     * Returns -1 when there is no update, no package response, or any other exception while
     * reading the size.
     */
    private long getPackageSize(UpdateClient client) {
        try {
            return client.getUpdate().getPackageResponse().getSize();
        } catch (Exception e) {

        }
        return -1;
    }

    @Override
    public List<String> getRequestedInstalls() {
        // Returns a fresh copy, so callers can change the list without affecting the extension
        // manager.
        return new ArrayList<String>(client.getExtensionManager().getRequestedInstalls());
    }

    @Override
    public List<String> getRequestedUnInstalls() {
        return new ArrayList<String>(client.getExtensionManager().getRequestedUninstalls());
    }

    public UpdateSettings getSettings() {
        return this.settings;
    }

    @Override
    public boolean hasPendingClientUpdates() {
        // A null or empty list of pending .awf files counts as no pending client update.
        final List<AWFUpdatePackage> lst = this.client.getAWFFilesToInstall();
        if (lst != null && lst.size() > 0) { return true; }
        return false;
    }

    @Override
    public boolean hasPendingSelfupdate() {
        return selfUpdateClient.hasPendingUpdate();
    }

    @Override
    public boolean hasPendingUpdates() {
        return hasPendingSelfupdate() || hasPendingClientUpdates();
    }

    /**
     * installs awf files and handle erros.
     * 
     * @param filesToInstall
     */
    public void installAWFFilesInclRetries(final List<AWFUpdatePackage> filesToInstall) {
        Exception failure;
        try {
            try {
                installPendingAWFFiles();
                return;
            } catch (InstallException e) {
                failure = e;
                deleteAllAwfs();
                final UpdateClient exceptionClient = e.getUpdateClient();
                if (exceptionClient != null) {
                    final UpdateOptions retryOptions = exceptionClient.retry(e);
                    if (retryOptions != null) {
                        getLogger().log(e);
                        // doNotAsk is reset to false in finally, whatever it was before, so
                        // confirmation dialogs return after the retry.
                        defaultHandler.setDoNotAsk(true);
                        try {
                            exceptionClient.setUpdateOptions(retryOptions);
                            // Stamping the check time keeps the interval checker from starting
                            // another update right after this retry.
                            latestUpdateCheck = System.currentTimeMillis();
                            runUpdateLoop();
                            client.getInstallLog();
                        } finally {
                            defaultHandler.setDoNotAsk(false);
                        }
                        return;
                    }
                }
                // Rethrowing here sends the failure to the outer catch, where the several-packages
                // fallback and the handler get their chance.
                throw failure;
            }
        } catch (Exception e) {
            failure = e;
            // maybe an awf conflict

            if (filesToInstall.size() > 1) {

                getLogger().info("Maybe the error is caused by several awf files. Try to update in one single awf");
                getLogger().log(failure);
                try {
                    try {
                        defaultHandler.setDoNotAsk(true);
                        try {
                            latestUpdateCheck = System.currentTimeMillis();
                            runUpdateLoop();
                            client.getInstallLog();
                        } finally {
                            defaultHandler.setDoNotAsk(false);
                        }
                    } catch (InstallException retryFailure) {
                        // ok, retry one time
                        deleteAllAwfs();
                        final UpdateClient exceptionClient = retryFailure.getUpdateClient();
                        if (exceptionClient != null) {
                            final UpdateOptions retryOptions = exceptionClient.retry(retryFailure);
                            if (retryOptions != null) {
                                getLogger().info("Jar Merging Failed. Try to load full Jars");
                                defaultHandler.setDoNotAsk(true);
                                try {
                                    exceptionClient.setUpdateOptions(retryOptions);
                                    latestUpdateCheck = System.currentTimeMillis();
                                    runUpdateLoop();
                                    client.getInstallLog();
                                } finally {
                                    defaultHandler.setDoNotAsk(false);
                                }
                                return;
                            }
                        }
                        // A retry failure without retry options is rethrown to the catch below,
                        // which stores it as the failure passed to the handler.
                        throw retryFailure;
                    } finally {
                        deleteAllAwfs();
                    }
                    return;
                } catch (Exception ee) {
                    failure = ee;
                }

            }
            // The default handler runs only when the current handler reports that it did not
            // handle the exception.
            if (!getHandler().handleException(failure)) {
                runDefaultExceptionHandler(failure);
            }
        } finally {
            deleteAllAwfs();
        }
    }

    /**
     * Interrupts any running update, registers each extension for installation under the monitor,
     * then starts a user-initiated check and waits for the update thread to finish.
     */
    @Override
    public void installExtension(String... parameters) throws InterruptedException {

        synchronized (this) {
            Thread thread = this.thread;
            if (thread != null) thread.interrupt();
            for (String s : parameters) {
                client.getExtensionManager().requestInstallation(s);

            }
        }
        runUpdateCheck(true);
        waitForUpdate();

    }

    /**
     * Installs every pending .awf package through `client` in order, writes a per-run history log,
     * records the merged install log and then keeps the finished message visible for a short
     * countdown.
     */
    public InstallLog installPendingAWFFiles() throws InterruptedException, InstallException, ExtIOException {
        final long startTime = System.currentTimeMillis();
        try {
            final UpdateClient updater;
            // Only progress display and file-system access depend on this choice; the packages
            // themselves are always installed by `client`.
            if (runningSelfupdate) {
                updater = selfUpdateClient;
            } else {
                updater = client;
            }
            gui.startPoll(new PollCallback() {

                @Override
                public void run() {
                    // While reverting the bar runs backwards. Example: progress 30 while reverting
                    // shows 70; when not reverting, 0 shows "prepare", 100 or a negative value
                    // "finalizing", anything else "installing".
                    if (updater.isReverting()) {
                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_reverting());
                        gui.setProgress(100 - updater.getModuleProgressValue());
                    } else {
                        gui.setProgress(updater.getModuleProgressValue());
                        if (updater.getModuleProgressValue() == 0) {
                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_prepare());
                        } else if (updater.getModuleProgressValue() == 100 || updater.getModuleProgressValue() < 0) {
                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_finalizing());
                        } else {
                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_installing());
                        }
                    }
                }
            });

            final FileAccessHandler fileSystem = updater.getFileSystem();

            final List<AWFUpdatePackage> filesToInstall = client.getAWFFilesToInstall();
            final InstallLog installLog = new InstallLog();

            FileOutputStream fos = null;

            Writer output = null;
            try {
                // The history file is named from the first package's source revision to the last
                // one's destination revision; if taken, a counter is added. Example: 100 to 120
                // gives "100_to_120.log", then "100_to_120_1.log", "100_to_120_2.log".
                File logFile = Application.getResource("logs/updatehistory/" + filesToInstall.get(0).getsRev() + "_to_" + filesToInstall.get(filesToInstall.size() - 1).getdRev() + ".log");

                fileSystem.mkdirs(logFile.getParentFile());
                int i = 1;
                while (logFile.exists()) {
                    logFile = Application.getResource("logs/updatehistory/" + filesToInstall.get(0).getsRev() + "_to_" + filesToInstall.get(filesToInstall.size() - 1).getdRev() + "_" + i + ".log");
                    i++;
                }
                fileSystem.deleteFileIfExists(logFile);
                fileSystem.mkdirs(logFile.getParentFile());
                fos = fileSystem.openFileOutputStream(logFile, false);
                // The history log is written as UTF-8 with CRLF line ends, and every entry also
                // goes to the logger through log.
                output = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                log(output, new Date().toString());
                log(output, "\r\n");
                for (AWFUpdatePackage file : filesToInstall) {

                    try {
                        log(output, "Package: " + file.getFile().getName() + "\r\n");

                        installLog.getSourcePackages().add(file.getFile());
                        // A zero-length package stands for an uninstalled extension: its
                        // destination revision is written, the file is deleted and installation is
                        // skipped.
                        if (file.getFile().length() == 0) {
                            log(output, "Empty Package. (Uninstalled extension)\r\n");
                            client.writeSuperRevision(file.getdRev());
                            fileSystem.deleteFileIfExists(file.getFile());
                            continue;
                        }

                        // Packages whose destination revision is below the current super revision
                        // are deleted unseen. Example: current 120 and package 118 is skipped;
                        // package 120 is still installed, since the test is strictly less.
                        if (file.getdRev() < client.readSuperRevision().getId()) {
                            log(output, "Ignore Package. It's DRev <= CurrentRev " + client.readSuperRevision() + "\r\n");
                            fileSystem.deleteFileIfExists(file.getFile());
                            continue;
                        }

                        // A local response is built from the file itself, using its length for
                        // both size values and the package's encrypted flag, so the client has an
                        // update object to install against without contacting the server.
                        PackageResponse dummyResponse = new PackageResponse(file.getdRev(), null, file.getFile().length(), file.getFile().length(), file.isEncrypted(), null);
                        Pkg pkg = new Pkg(client, dummyResponse);

                        client.setUpdate(pkg);

                        log(output, "Install\r\n");
                        client.runPackageInstallation(file.getFile(), file.isExtracted());

                        log(output, "Write Revision: " + file.getdRev() + "\r\n");
                        // The revision is written only after installation returns, so a failed
                        // package leaves the previous revision in place.
                        client.writeSuperRevision(file.getdRev());

                        installLog.merge(client.getInstallLog());

                        // The set removes duplicates only from the Core Files section: a path
                        // already printed as plugin, extension or direct file is not printed again
                        // there.
                        HashSet<String> set = new HashSet<String>();
                        log(output, "----------------Plugins----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedPlugins())) {
                            set.add(s);

                            log(output, "   " + s + "\r\n");
                        }
                        log(output, "----------------Extensions----------------\r\n");

                        for (String s : sortedList(client.getInstallLog().getModifiedExtensionFiles())) {
                            set.add(s);

                            log(output, "   " + s + "\r\n");
                        }
                        log(output, "----------------Direct Files----------------\r\n");

                        for (String s : sortedList(client.getInstallLog().getModifiedDirects())) {
                            set.add(s);

                            log(output, "   " + s + "\r\n");
                        }

                        log(output, "----------------Core Files----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedFiles())) {
                            if (set.add(s) == false) continue;

                            log(output, "   " + s + "\r\n");
                        }
                    } catch (InstallException e) {
                        log(output, "----------------Exception!----------------\r\n");

                        log(output, Exceptions.getStackTrace(e));
                        try {
                            // Jar-merge, deduplication and signature errors anywhere in the cause
                            // chain mean the packages are corrupt, so every .awf is deleted before
                            // rethrowing.
                            if (Exceptions.getInstanceof(e, JarMergeException.class) != null || Exceptions.getInstanceof(e, DeduplicationException.class) != null || Exceptions.getInstanceof(e, SignatureViolationException.class) != null) {
                                // corrupted awfs, remove all awfs
                                this.deleteAllAwfs();
                            }
                        } catch (NullPointerException ignored) {
                            // Nullpointerexception in Exceptions.getInstanceOf
                        }
                        throw e;
                    }

                }
                // Cache invalidation and .awf deletion happen only after every package has
                // installed.
                checkInstallLogForCacheInvalidation(installLog);
                deleteAllAwfs();
            } catch (IOException e) {
                // Local IO errors are rethrown as a LOCAL ExtIOException, matching the method's
                // declared exceptions.
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            } finally {
                // Both closes swallow any Throwable, which also covers streams that are still null
                // because opening failed.
                try {
                    output.close();
                } catch (Throwable e) {
                }
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }

            // The install log is stored before the countdown, so clearInstallLogs can see it as
            // soon as installation is done.
            addInstallLog(installLog);
            this.gui.stopPoll();
            // The finished message stays at least two seconds after the start; in update-on-exit
            // mode the configured countdown is used instead. Example: install took 500 ms gives
            // wait 1500, so the loop sleeps 1000 then 500 and updates the remaining-time text
            // after each sleep; a negative wait skips the loop.
            long wait = 2000 - (System.currentTimeMillis() - startTime);
            if (isUpdateOnExitFlag()) {
                wait = getSettings().getCountdownForInstallUpdatesOnExitBubble();
            }
            final long endsAt = System.currentTimeMillis() + wait;
            while (endsAt > System.currentTimeMillis()) {
                long interval = Math.min(endsAt - System.currentTimeMillis(), 1000l);
                if (interval > 0) Thread.sleep(interval);
                getGui().setText(org.fenreto.update.locale.T.T.update_done_close_in_TIME(

                TimeFormatter.formatMilliSeconds(Math.max(0, endsAt - System.currentTimeMillis()), 0)));
            }
            return installLog;
        } finally {
            this.gui.stopPoll();
        }

    }

    /**
     * Guarded by its own monitor, independent of the manager's lock.
     */
    private List<InstallLog> installLogs = new ArrayList<InstallLog>();
    private boolean          updateOnExitFlag;
    private boolean          alwaysOnTopExternal;

    @Override
    public List<InstallLog> clearInstallLogs() {
        final List<InstallLog> ret;
        synchronized (installLogs) {
            ret = Collections.unmodifiableList(new ArrayList<InstallLog>(installLogs));
            installLogs.clear();
        }
        return ret;
    }

    public List<InstallLog> getInstallLogs() {
        // Returns an unmodifiable view of the live list; the lock covers only creating the view,
        // not later reads through it.
        synchronized (installLogs) {
            return Collections.unmodifiableList(installLogs);
        }
    }

    private void addInstallLog(final InstallLog installLog) {
        synchronized (installLogs) {
            this.installLogs.add(installLog);
        }
    }

    /**
     * Writes each message to both the logger and the history file.
     */
    private void log(Writer output, String msg) throws IOException {
        logger.info(msg);
        output.write(msg);
    }

    /**
     * After installation, lists changed extension files in a temp "invalidextensions" file, each
     * path preceded by CRLF, and touches the folder of each changed plugin file under "jd/plugins"
     * (case-insensitive) so plugin caches see a new modification time.
     */
    private void checkInstallLogForCacheInvalidation(InstallLog installLog) throws IOException {
        final UpdateClient client = getClient();
        if (installLog.getModifiedExtensionFiles().size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (String p : installLog.getModifiedExtensionFiles()) {
                sb.append("\r\n");
                sb.append(p);
            }
            new NonInterruptibleRunnableException<ExtIOException>() {

                @Override
                protected void execute() throws ExtIOException, InterruptedException {
                    File file = Application.getTempResource("invalidextensions");
                    client.getFileSystem().writeToFile(file, sb.toString().getBytes(UpdateClient.UTF8), true);

                }
            }.startAndWait();
        }
        if (installLog.getModifiedPlugins().size() > 0) {
            Set<String> updateLastModified = new HashSet<String>();
            for (String path : installLog.getModifiedPlugins()) {
                if (StringUtils.startsWithCaseInsensitive(path, "jd/plugins")) {

                    try {
                        AbsoluteFile file = client.convertRelPath(path);
                        if (file.isFile()) {
                            String parent = file.getParent();
                            // Each parent folder is touched once. Example: two changed plugins in
                            // the same folder give one touch; the log line includes whether
                            // setLastModified succeeded.
                            if (updateLastModified.add(parent)) {
                                getLogger().info("Invalidate plugin cache, update last modified:" + parent + "|" + new File(parent).setLastModified(System.currentTimeMillis()));
                            }
                        }
                    } catch (InstallException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Disables new update starts while it holds the monitor, then either finishes a pending
     * self-update, restarts the application with "-update" when restart-required files changed, or
     * installs the pending .awf files, depending on what the given log reports.
     */
    @Override
    public void installPendingUpdates(final InstallLog log) {
        synchronized (this) {

            // enabled is set back in finally right after the installer thread is started, not
            // after it finishes; while this thread holds the monitor, other threads wait in
            // startUpdate anyway.
            this.enabled = false;
            try {
                Runnable runable = new Runnable() {

                    public void run() {

                        try {
                            if (hasPendingSelfupdate()) {
                                runFinishSelfUpdate();
                            } else {
                                // With no modified files and no source packages in the log nothing
                                // is done, apart from clearing the running flag.
                                if (log.getModifiedFiles().size() > 0 || log.getSourcePackages().size() > 0) {
                                    if (log.getModifiedRestartRequiredFiles().size() > 0) {
                                        RestartController.getInstance().directRestart(new ForcedRestartRequest("-update"));
                                    } else {
                                        logger.info(JSonStorage.toString(log));
                                        installAWFFilesInclRetries(client.getAWFFilesToInstall());
                                    }
                                }

                            }
                        } catch (Exception e) {
                            if (!getHandler().handleException(e)) {
                                runDefaultExceptionHandler(e);
                            }
                        } finally {
                            // The handler's running flag is cleared and `thread` released whatever
                            // the outcome, so later updates can start.
                            getHandler().setRunning(false);
                            thread = null;
                        }
                    }

                };
                if (Thread.currentThread() instanceof UpdateThread) {
                    runable.run();
                } else {

                    // Starting an installer while another update thread is set is treated as an
                    // impossible state and throws WTFException.
                    if (thread != null) throw new WTFException("SOS");
                    thread = new UpdateThread(runable, "UpdaterInstaller");

                    thread.start();

                }

            } finally {
                this.enabled = true;
            }

        }
    }

    @Override
    public boolean isExtensionInstalled(String id) {

        return client.getExtensionManager().isInstalled(id);
    }

    @Override
    public boolean isGuiVisible() {
        return this.gui.isVisible();
    }

    /**
     * The exception argument is not used; the last-chance procedure runs with the clients
     * registered in the constructor.
     */
    public void lastChance(Exception e1) {
        LastChanceManager.getInstance().run();

    }

    /**
     * Larger of the two values for whichever updates are running, -1 if none. Example: client ETA
     * 30 s, self ETA 90 s, both running gives 90.
     */
    protected long max(long client, long self) {
        if (this.runningClientupdate && this.runningSelfupdate) {
            return Math.max(client, self);
        } else if (this.runningClientupdate) {
            return client;
        } else if (this.runningSelfupdate) { return self; }
        return -1;
    }

    /**
     * A live update thread is interrupted, which the loop turns into its interrupted or cancelled
     * handling; with no live thread the window is just hidden.
     */
    public void onCanceledByUser() {
        Thread thread = this.thread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        } else {
            setGuiVisible(false, false);
        }

    }

    public void onSelfUpdateSuccessful() throws ExtIOException, InterruptedException {
        this.selfUpdateClient.onSelfUpdateSuccessful();

    }

    public void runDefaultExceptionHandler(Exception e) {
        defaultHandler.handleException(e);
    }

    public Process runExeAsynch(List<String> call, File root) throws IOException {
        return getHandler().runExeAsynch(call, root);

    }

    /**
     * Shows an indeterminate validating state, then finishes the self-update; on
     * SelfUpdateException the temp files are cleaned up, a cleanup failure only logged, and the
     * original exception rethrown, so the window is hidden only on success.
     */
    public void runFinishSelfUpdate() throws SelfUpdateException, InterruptedException {
        gui.setIcon(null);
        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_selfupdate_validating());
        gui.setProgress(-1);
        try {
            this.selfUpdateClient.finishSelfUpdate();
        } catch (SelfUpdateException e) {
            try {
                this.selfUpdateClient.cleanupTmp();
            } catch (ExtIOException e1) {
                logger.log(e1);
            }
            throw e;
        }
        // resets gui after selfupdate;
        setGuiVisible(false, false);

    }

    /**
     * Runs an automatic check at start-up only when auto checks are enabled.
     */
    public void runStartUpCheck() {
        if (this.settings.isAutoUpdateCheckEnabled()) {
            runUpdateCheck(false);
        } else {
            logger.info("Auto UpdateCheck is Disabled");
        }
    }

    /**
     * Enabled by the mere presence of the system property, whatever its value.
     */
    public static final boolean DEBUG_SELFTEST = System.getProperty("DEBUG_SELFTEST") != null;
    /**
     * Applied globally by the constructor before any HTTP client exists.
     */
    public static final String  USER_AGENT     = "JDownloader/201707061810";

    /**
     * A user-initiated check runs even when auto checks are disabled; the jar-diff setting is read
     * at the moment the check is queued.
     */
    @Override
    public void runUpdateCheck(final boolean user) {
        if (user || (settings.isAutoUpdateCheckEnabled())) {
            startUpdate(new PendingUpdate(this, user, settings.isJarDiffEnabled()));

        } else {
            System.out.println("No Update. Auto Update is disabled");
        }
    }

    private final boolean preExtractFlag = false;

    /**
     * Loop handles update check and may run some times if selfupdate is necessary
     */
    public void runUpdateLoop() throws InterruptedException, IOException, TransportException, PackageCreateException, InstallException, URISyntaxException, ServerLockedException, InvalidKeySpecException, NoSuchAlgorithmException, SelfUpdateException, LastChanceException, CanceledException, ProxySelectorException {
        // The handler can veto before any UI change; CanceledException is then thrown outside the
        // try blocks, so the window is not hidden.
        if (!getHandler().doContinueLoopStarted()) throw new CanceledException();
        try {
            try {
                gui.setIcon(null);
                gui.setCancelText(org.fenreto.update.locale.T.T.literally_cancel());
                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_findupdates());

                gui.setProgress(3);

                final SelfRunner selfUpdateRunner;

                try {
                    // Clearing both updates first keeps an old package from a previous pass from
                    // being mistaken for a new one.
                    client.setUpdate(null);
                    selfUpdateClient.setUpdate(null);
                    // delete old statuses

                    int clientSrcRevision;
                    final int selfUpdateSrcRevision;
                    client.forceDestRevision(-1);

                    gui.setProgress(-1);
                    // The revisions are stored before any request, because the URL builder appends
                    // these fields to every request, including the check just below.
                    clientSrcRevision = client.readRevision().getId();
                    clientSuperRevision.set(client.readSuperRevision().getId());
                    this.selfUpdaterRevision.set(this.selfUpdateClient.readRevision().getId());
                    selfUpdateSrcRevision = selfUpdaterRevision.get();
                    selfUpdaterSuperRevision.set(this.selfUpdateClient.superReadRevision().getId());

                    try {
                        // The updater check is on only for this first request, so only it carries
                        // the real updater revision; finally switches it off even if the check
                        // fails.
                        client.setUpdaterCheckEnabled(true);

                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_connecting_to_server());
                        client.runUpdateCheck();
                    } finally {
                        client.setUpdaterCheckEnabled(false);
                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_findupdates());
                    }

                    // A SELFUPDATE answer means the updater must be updated too: its progress is
                    // pre-filled by 6%, it runs its own check, and the client checks again, now
                    // with the updater check off.
                    if (client.getUpdate() != null && client.getUpdate().getResponseStatus() == ResponseStatus.SELFUPDATE) {

                        selfUpdateClient.getModuleProgress().reset();
                        selfUpdateClient.getModuleProgress().setStepVolume(0.06d);
                        selfUpdateClient.getModuleProgress().fillStep();
                        // self update

                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_selfupdate());

                        // new Updater. Update now

                        selfUpdateClient.runUpdateCheck();
                        client.runUpdateCheck();

                    }

                    // Neither client behind its head means no update: onResults reports both flags
                    // false and the loop returns.
                    updateRunningVariables();
                    // no update available
                    if (!runningSelfupdate && !runningClientupdate) {
                        try {
                            getHandler().onResults(this.runningClientupdate, this.runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), this.getLaunchState() != LaunchState.START);
                        } catch (Exception e) {
                            // InstallException and SelfUpdateException from onResults keep their
                            // type; in this first result path a SelfUpdateException also cleans
                            // the self-update temp files; any other exception is wrapped in
                            // InstallException.
                            if (e instanceof InstallException) {
                                throw (InstallException) e;
                            }
                            if (e instanceof SelfUpdateException) {
                                try {
                                    selfUpdateClient.cleanupTmp();
                                } catch (Exception e1) {

                                }
                                throw (SelfUpdateException) e;
                            }
                            throw new InstallException(null, e);
                        }
                        return;
                    }

                    gui.setProgress(5);

                    // Client progress is pre-filled by 5% so the bar continues from the 5 set just
                    // above.
                    client.getModuleProgress().reset();
                    client.getModuleProgress().setStepVolume(0.05d);
                    client.getModuleProgress().fillStep();

                    // The handler sees sizes, source and destination revisions before anything is
                    // created; false cancels the pass.
                    if (!getHandler().doContinueUpdateAvailable(this.runningClientupdate, this.runningSelfupdate, getPackageSize(client), getPackageSize(selfUpdateClient), clientSrcRevision, selfUpdateSrcRevision, this.getDestRevision(client), getDestRevision(selfUpdateClient))) { throw new CanceledException(); }

                    gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_preparing());
                    gui.setProgress(-1);
                    gui.setIcon(null);
                    logger.info("Create Packages");
                    // Progress is shown only once either client passes 5%; it uses the lower of
                    // both values, or only the running one's value.
                    this.gui.startPoll(new PollCallback() {
                        long    eta     = -1;

                        boolean started = false;

                        @Override
                        public void run() {
                            if (client.getModuleProgressValue() > 5 || selfUpdateClient.getModuleProgressValue() > 5) {
                                double minP = Math.min(client.getModuleProgressValue(), selfUpdateClient.getModuleProgressValue());
                                if (!runningClientupdate) {
                                    minP = selfUpdateClient.getModuleProgressValue();
                                } else if (!runningSelfupdate) {
                                    minP = client.getModuleProgressValue();
                                }
                                gui.setProgress(minP);
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_preparing());
                                WaitResponseInterface clientWaitResponse = client.getUpdate() == null ? null : client.getUpdate().getWaitResponse();
                                WaitResponseInterface selfWaitResponse = selfUpdateClient.getUpdate() == null ? null : selfUpdateClient.getUpdate().getWaitResponse();

                                if (clientWaitResponse != null || selfWaitResponse != null) {
                                    long biggestETA = -1;
                                    if (clientWaitResponse != null) {
                                        biggestETA = clientWaitResponse.getEta();

                                    }
                                    if (selfWaitResponse != null && selfWaitResponse.getEta() > biggestETA) {
                                        biggestETA = selfWaitResponse.getEta();

                                    }
                                    // The first ETA seen is kept in `eta`; the remaining-time text
                                    // appears once the largest ETA drops below that first value or
                                    // when the first value was above 10 s, and then stays.
                                    // Example: first 8000 ms, still 8000 gives no text; 7000 shows
                                    // it; a first value of 15000 shows it at once.
                                    if (eta < 0) {
                                        eta = biggestETA;

                                    }
                                    if (biggestETA < eta || eta > 10000) {
                                        started = true;
                                    }
                                    if (started) {
                                        System.out.println(biggestETA / 1000);
                                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_preparing() + "\r\n" + org.fenreto.update.locale.T.T.installframe_statusmsg_preparing_eta(TimeFormatter.formatSeconds(biggestETA / 1000, 0)));
                                    }
                                }
                            }
                        }
                    });
                    // The self-update package is created on a background SelfRunner while the
                    // client package is created on this thread; waitForIt joins the runner before
                    // the poll stops.
                    try {
                        SelfRunner th = null;
                        if (this.runningSelfupdate) {
                            th = new SelfRunner("SelfUpdatePackageCreator") {

                                @Override
                                public void runit() throws ExtIOException, InterruptedException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, InstallException {
                                    selfUpdateClient.getModuleProgress().setIndeterminated(true);
                                    selfUpdateClient.createPackage();
                                }

                            };
                            th.start();
                        }
                        if (this.runningClientupdate) {
                            client.getModuleProgress().setIndeterminated(true);
                            client.createPackage();
                        }

                        if (th != null) {
                            th.waitForIt();

                        }
                    } finally {
                        this.gui.stopPoll();
                    }

                    // Creating packages can show that a client is already at its head, so the
                    // running flags are refreshed and the no-update path checked again.
                    updateRunningVariables();
                    // no update available
                    if (!runningSelfupdate && !runningClientupdate) {
                        try {
                            getHandler().onResults(this.runningClientupdate, this.runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), this.getLaunchState() != LaunchState.START);
                        } catch (Exception e) {
                            if (e instanceof InstallException) {
                                throw (InstallException) e;
                            }
                            if (e instanceof SelfUpdateException) {
                                throw (SelfUpdateException) e;
                            }
                            throw new InstallException(null, e);
                        }
                        return;

                    }
                    // Second veto point, after packages exist but before anything is downloaded.
                    if (!getHandler().doContinuePackageAvailable(this.runningClientupdate, this.runningSelfupdate, getPackageSize(client), getPackageSize(selfUpdateClient), clientSrcRevision, selfUpdateSrcRevision, this.getDestRevision(client), getDestRevision(selfUpdateClient))) { throw new CanceledException(); }

                    gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_download());
                    logger.info("Download Packages");
                    this.gui.startPoll(new PollCallback() {

                        @Override
                        public void run() {
                            // Download text combines both clients: mean progress, summed speed,
                            // maximum ETA. Example: 100 KB/s plus 50 KB/s shows 150 KB/s; a
                            // negative ETA shows "unknown".
                            gui.setProgress(avg(client.getModuleProgressValue(), selfUpdateClient.getModuleProgressValue()));
                            long speed = sum(client.getDownloadSpeedBps(), selfUpdateClient.getDownloadSpeedBps());
                            if (speed >= 0) {
                                long downloadEta = max(client.getDownloadETA(), selfUpdateClient.getDownloadETA());
                                String timeleft = TimeFormatter.formatSeconds(downloadEta, 0);
                                if (downloadEta < 0) {
                                    timeleft = org.fenreto.update.locale.T.T.literally_unknown();
                                }
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_downloadspeed(SizeFormatter.formatBytes(speed), timeleft));
                            } else {
                                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_download());
                            }
                        }
                    });

                    // AtomicReferences let the background downloader hand its file back to this
                    // thread after waitForIt.
                    final AtomicReference<File> packageFileReferenceSelfUpdate = new AtomicReference<File>();
                    final AtomicReference<File> packageFileReference = new AtomicReference<File>();

                    try {
                        if (this.runningSelfupdate) {

                            selfUpdateRunner = new SelfRunner("SelfUpdateDownloader") {

                                @Override
                                public void runit() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
                                    packageFileReferenceSelfUpdate.set(selfUpdateClient.runPackageDownload());
                                }

                            };
                            selfUpdateRunner.start();
                        } else {
                            selfUpdateRunner = null;
                        }
                        if (this.runningClientupdate) {
                            packageFileReference.set(client.runPackageDownload());
                        }

                        if (selfUpdateRunner != null) {
                            selfUpdateRunner.waitForIt();
                        }
                    } finally {
                        this.gui.stopPoll();
                    }
                    final File packageFileSelfUpdate = packageFileReferenceSelfUpdate.get();
                    final File packageFile = packageFileReference.get();
                    updateRunningVariables();
                    // no update available
                    if (packageFile == null && packageFileSelfUpdate == null) {
                        if (!runningSelfupdate && !runningClientupdate) {
                            try {
                                getHandler().onResults(this.runningClientupdate, this.runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), this.getLaunchState() != LaunchState.START);
                            } catch (Exception e) {
                                if (e instanceof InstallException) {
                                    throw (InstallException) e;
                                }
                                if (e instanceof SelfUpdateException) {
                                    throw (SelfUpdateException) e;

                                }
                                throw new InstallException(null, e);
                            }
                            return;

                        } else {
                            throw new InstallException(null, "Could not Update");
                        }
                    }

                    // Third veto point, with both downloaded files given to the handler.
                    if (!getHandler().doContinueReadyForExtracting(this.runningClientupdate, this.runningSelfupdate, packageFile, packageFileSelfUpdate)) { throw new CanceledException(); }

                    gui.setText(org.fenreto.update.locale.T.T.confirmdialog_new_update_available_frametitle());

                    packageAWFFile = null;
                    packageAWFSelfupdateFile = null;
                    try {

                        if (runningSelfupdate) {

                            try {

                                File src = selfUpdateClient.getDownloadPackageInfoFile(packageFileSelfUpdate);
                                if (src.isFile()) {
                                }
                            } catch (Throwable e) {
                                getLogger().log(e);
                            }
                            try {

                                File src = selfUpdateClient.getPackageInstallationHistoryFile(packageFileSelfUpdate);
                                if (src.isFile()) {
                                }
                            } catch (Throwable e) {
                                getLogger().log(e);
                            }
                            // The self-update package is installed from where it was downloaded,
                            // so only its reference is stored.
                            packageAWFSelfupdateFile = packageFileSelfUpdate;
                        }

                        if (runningClientupdate) {

                            // The client package is moved to a unique "package_<millis>.awf" in
                            // the temp "update" folder; if that name exists, a new timestamp is
                            // tried until one is free.
                            File dst = Application.getTempResource("update/package_" + System.currentTimeMillis() + ".awf");

                            while (dst.exists()) {
                                dst = Application.getTempResource("update/package_" + System.currentTimeMillis() + ".awf");
                            }

                            File info = new File(dst.getAbsolutePath() + ".info");
                            Pkg pkg = client.getUpdate();

                            // The .info sidecar records app id, revisions, encryption, timestamp
                            // and extension lists, so a later start can install the package
                            // without contacting the server.
                            Info infoData = new Info();

                            infoData.setExtracted(false);
                            infoData.setAppID(client.getSetup().getApplicationIdentifier());
                            infoData.setDestRevision(getDestRevision(client));
                            infoData.setSourceRevision(pkg.getRevUrlParameter());
                            final PackageResponseInterface pkgResponse = pkg.getPackageResponse();
                            if (pkgResponse != null) {
                                infoData.setEncrypted(pkgResponse.isEncrypted());
                            }
                            infoData.setTimestamp(System.currentTimeMillis());
                            infoData.setInstalledExtensions(new ArrayList<String>(pkg.getEidList()));
                            infoData.setInstallExtensions(new ArrayList<String>(pkg.getEipList()));
                            infoData.setUninstallExtensions(new ArrayList<String>(pkg.getEirList()));
                            infoData.setFile(dst.getName());

                            FileAccessHandler fileSystem = getClient().getFileSystem();
                            fileSystem.mkdirs(dst.getParentFile());
                            // The download info and installation history files are moved to names
                            // derived from the new path; failures there are only logged and do not
                            // stop parking the package.
                            fileSystem.moveFile(packageFile, dst, true);

                            try {

                                File src = client.getDownloadPackageInfoFile(packageFile);
                                if (src.isFile()) {

                                    File destFile = client.getDownloadPackageInfoFile(dst);
                                    client.getFileSystem().moveFile(src, destFile, true);
                                }
                            } catch (Throwable e) {
                                getLogger().log(e);
                            }
                            try {

                                File src = client.getPackageInstallationHistoryFile(packageFile);
                                if (src.isFile()) {

                                    File destFile = client.getPackageInstallationHistoryFile(dst);
                                    client.getFileSystem().moveFile(src, destFile, true);
                                }
                            } catch (Throwable e) {
                                getLogger().log(e);
                            }

                            // The sidecar is written only after the package and its companions are
                            // in place; the client's working folder is then removed, and
                            // packageAWFFile is set last, so it stays null if any earlier step
                            // fails.
                            fileSystem.secureWrite(info, JSonStorage.serializeToJson(infoData).getBytes(UpdateClient.UTF8), true);
                            getClient().deleteFileOrFolderRecursive(Application.getTempResource("update/" + client.getSetup().getApplicationIdentifier()), null, true);
                            packageAWFFile = dst;
                        }

                        updateRunningVariables();
                    } catch (Throwable e) {
                        throw e;
                    }
                    // Unlike the client package, a self-update package is installed at once, with
                    // a reverting-aware progress poll, and its working folder and package file are
                    // deleted afterwards.
                    if (runningSelfupdate) {
                        try {
                            this.gui.startPoll(new PollCallback() {

                                @Override
                                public void run() {
                                    UpdateClient updater = selfUpdateClient;

                                    if (updater.isReverting()) {
                                        gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_reverting());
                                        gui.setProgress(100 - updater.getModuleProgressValue());
                                    } else {
                                        gui.setProgress(updater.getModuleProgressValue());
                                        if (updater.getModuleProgressValue() == 0) {
                                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_prepare());
                                        } else if (updater.getModuleProgressValue() == 100 || updater.getModuleProgressValue() < 0) {
                                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_finalizing());
                                        } else {
                                            gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_installing());
                                        }
                                    }
                                }
                            });
                            this.selfUpdateClient.runPackageInstallation(packageAWFSelfupdateFile, false);
                            this.selfUpdateClient.deleteFileOrFolderRecursive(Application.getTempResource("update/" + this.selfUpdateClient.getSetup().getApplicationIdentifier()), null, true);
                            selfUpdateClient.getFileSystem().deleteFileIfExists(packageAWFSelfupdateFile);
                        } finally {
                            this.gui.stopPoll();
                        }
                    }
                    try {
                        // Final report with both running flags and the parked files; the exception
                        // mapping matches the earlier result paths.
                        getHandler().onResults(this.runningClientupdate, this.runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), this.getLaunchState() != LaunchState.START);
                    } catch (Exception e) {
                        if (e instanceof InstallException) {
                            throw (InstallException) e;
                        }
                        if (e instanceof SelfUpdateException) {
                            throw (SelfUpdateException) e;
                        }
                        throw new InstallException(null, e);
                    }
                } catch (final InstallException e) {
                    // Retry options from the failing client restart the whole loop after deleting
                    // all .awf files; the depth of this recursion depends on how often retry
                    // returns options. A NullPointerException from the recursion is logged and the
                    // original exception rethrown.
                    final UpdateClient exceptionClient = e.getUpdateClient();
                    if (exceptionClient != null) {
                        final UpdateOptions retryOptions = exceptionClient.retry(e);
                        if (retryOptions != null) {
                            exceptionClient.setUpdateOptions(retryOptions);
                            try {
                                deleteAllAwfs();
                                this.runUpdateLoop();
                                return;
                            } catch (NullPointerException ee) {
                                getLogger().log(ee);
                            }
                        }
                    }
                    throw e;
                }
            } catch (InterruptedException e) {
                // On interruption the bar is reset, the interrupted text shown and the window
                // hidden, then the interrupt is passed on to the caller.
                gui.setProgress(0);
                gui.setText(org.fenreto.update.locale.T.T.installframe_statusmsg_interrupted());
                setGuiVisible(false, true);
                throw e;

            }
        } catch (CanceledException e) {
            // A veto inside the loop hides the window before the CanceledException reaches the
            // caller.
            setGuiVisible(false, true);
            throw e;
        } catch (Throwable e) {
            throw e;
        }

    }

    /**
     * Does nothing when headless; otherwise shows the window's finished state on the event thread,
     * using the up-to-date text when no message is given.
     */
    @Override
    public void setGuiFinished(final String message) {
        if (Application.isHeadless()) return;
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                gui.onHead();
                gui.setText(message == null ? org.fenreto.update.locale.T.T.guiless_you_are_up2date() : message);
                gui.setProgress(100);

            }
        };

    }

    @Override
    public void setGuiVisible(final boolean b, final boolean toFront) {
        if (Application.isHeadless()) return;
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // The previous visibility is read on the event thread, and the handler is told
                // only when it really changes.
                boolean old = gui.isVisible();
                gui.setVisible(b);
                if (toFront) {
                    gui.toFront();
                    gui.setExtendedState(Frame.NORMAL);
                }
                if (old != b) {
                    getHandler().onGuiVisibilityChanged(gui.getWindow(), old, b);
                }
            }
        };

    }

    /**
     * A null callback or the default handler installs the default; any other callback is wrapped
     * so each call that throws is logged and answered by the default handler instead. If the
     * previous handler was running, the new one is told it is running, so a handler swapped in
     * during an update sees the current state.
     */
    public synchronized void setHandler(final UpdateCallbackInterface callback) {
        UpdateCallbackInterface previousHandler;

        if (callback == null || callback == defaultHandler) {
            previousHandler = handler.getAndSet(defaultHandler);
            // Returns before the running-state carry-over, since nothing changed.
            if (previousHandler == defaultHandler) {
                return;
            }
        } else {
            previousHandler = handler.getAndSet(new UpdateCallbackInterface() {
                // Stays null until setRunning is called on this wrapper; after that isRunning
                // answers from this value and no longer asks the callback.
                private Boolean isRunning = null;

                @Override
                public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
                    try {
                        return callback.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                    }
                }

                @Override
                public void updateGuiText(String text) {
                    try {
                        callback.updateGuiText(text);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiText(text);
                    }
                }

                @Override
                public void updateGuiProgress(double progress) {
                    try {
                        callback.updateGuiProgress(progress);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiProgress(progress);
                    }
                }

                @Override
                public void updateGuiIcon(ImageIcon icon) {
                    try {
                        callback.updateGuiIcon(icon);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiIcon(icon);
                    }
                }

                @Override
                public void setRunning(boolean b) {
                    try {
                        isRunning = b;
                        callback.setRunning(b);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.setRunning(b);
                    }
                }

                @Override
                public List<HTTPProxy> selectProxy(URL url) {
                    try {
                        return callback.selectProxy(url);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.selectProxy(url);
                    }
                }

                @Override
                public Process runExeAsynch(List<String> call, File root) throws IOException {
                    try {
                        return callback.runExeAsynch(call, root);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.runExeAsynch(call, root);
                    }
                }

                @Override
                public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception {
                    try {
                        callback.onResults(app, updater, clientRevision, clientDestRevision, selfRevision, selfDestRevision, clientAWF, selfAWF, selfWorkingDir, jdLaunched);
                    } catch (Throwable e) {
                        logger.log(e);
                        // Any exception from the callback, including a deliberate
                        // InstallException, is replaced by the default handler's own result
                        // handling.
                        defaultHandler.onResults(app, updater, clientRevision, clientDestRevision, selfRevision, selfDestRevision, clientAWF, selfAWF, selfWorkingDir, jdLaunched);
                    }
                }

                @Override
                public void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue) {
                    try {
                        callback.onGuiVisibilityChanged(window, oldValue, newValue);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.onGuiVisibilityChanged(window, oldValue, newValue);
                    }
                }

                @Override
                public boolean isRunning() {
                    try {
                        if (isRunning != null) {
                            return isRunning;
                        }
                        return callback.isRunning();
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.isRunning();
                    }
                }

                @Override
                public boolean handleException(Exception e) {
                    try {
                        return callback.handleException(e);
                    } catch (Throwable ee) {
                        logger.log(ee);
                        // The default handler receives the original exception, not the one thrown
                        // by the callback.
                        return defaultHandler.handleException(e);
                    }
                }

                @Override
                public Locator getGuiLocator() {
                    try {
                        return callback.getGuiLocator();
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.getGuiLocator();
                    }
                }

                @Override
                public boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
                    try {
                        return callback.doContinueUpdateAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueUpdateAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    }
                }

                @Override
                public boolean doContinueReadyForExtracting(boolean app, boolean updater, File appFile, File updaterFile) {
                    try {
                        return callback.doContinueReadyForExtracting(app, updater, appFile, updaterFile);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueReadyForExtracting(app, updater, appFile, updaterFile);
                    }
                }

                @Override
                public boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
                    try {
                        return callback.doContinuePackageAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinuePackageAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    }
                }

                @Override
                public boolean doContinueLoopStarted() {
                    try {
                        return callback.doContinueLoopStarted();
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueLoopStarted();
                    }
                }

                @Override
                public void append(StringBuilder sb) {
                    try {
                        callback.append(sb);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.append(sb);
                    }
                }
            });

        }
        // Reads the previous handler's running state, so an update that is already in progress
        // also shows as running in the new handler.
        if (previousHandler != null && previousHandler.isRunning()) {
            handler.get().setRunning(true);
        }

    }

    /**
     * The launch state is also passed to the client, so the client and this manager report the
     * same state.
     */
    public void setLaunchState(LaunchState state) {
        this.getLogger().info("Launchstate: " + state);
        this.launchState = state;
        this.client.setLaunchState(state);
    }

    /**
     * Copies the values before sorting, so the install log's own collections are left as they
     * were.
     */
    private List<String> sortedList(Collection<String> values) {
        ArrayList<String> ret = new ArrayList<String>(values);
        Collections.sort(ret);
        return ret;
    }

    /**
     * Restarts from the given root with the given arguments
     * 
     * @param dest
     * 
     * @param args
     * @throws IOException
     */
    public void start(File root, File dest, String... args) throws IOException {
        try {
            RestartController.getInstance().setRoot(root);
            RestartController.getInstance().directRestart(new ForcedRestartRequest(args));
        } finally {
            RestartController.getInstance().setRoot(null);
        }
    }

    /**
     * Starts a background thread that runs an automatic update each time the update interval has
     * passed since latestUpdateCheck.
     */
    @Override
    public void startIntervalChecker() {
        intervalChecker = new Thread("UpdateChecker") {
            @Override
            public void run() {
                final long updateInterval;
                if (Application.isHeadless()) {
                    // in headless mode, wait at least 1h until update check is made. this will enable devices to go into standby .
                    updateInterval = Math.max(60 * 60 * 1000l, settings.getUpdateInterval());
                    logger.info("FenreTo running in headless mode: force UpdateInterval to minimum 1 hour to enable device to go to standby/hibernate: " + TimeFormatter.formatMilliSeconds(updateInterval, 0));
                } else {
                    updateInterval = settings.getUpdateInterval();
                }

                try {
                    if (intervalChecker == null) {
                        return;
                    }
                    while (true) {
                        // Sleeps until one interval after the last check, at least 100 ms.
                        // Example: interval one hour, last check 40 minutes ago gives about 20
                        // minutes of sleep.
                        final long timeToNextUpdate = updateInterval - System.currentTimeMillis() + latestUpdateCheck;
                        Thread.sleep(Math.max(100, timeToNextUpdate));

                        synchronized (this) {
                            // startUpdate stamps latestUpdateCheck when it runs, so the next sleep
                            // is a full interval; with auto checks disabled the stamp is not
                            // updated, and the thread wakes about every ten seconds.
                            if (System.currentTimeMillis() - latestUpdateCheck > updateInterval) {

                                if (settings.isAutoUpdateCheckEnabled()) {

                                    if (intervalChecker == null) {
                                        return;
                                    }

                                    startUpdate(new PendingUpdate(UpdateManager.this, false, settings.isJarDiffEnabled()));
                                    Thread.sleep(10000);
                                } else {
                                    Thread.sleep(10000);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption from stopIntervalChecker ends the thread; it is only logged.
                    LoggerFactory.getDefaultLogger().log(e);
                }
            }
        };
        intervalChecker.start();
    }

    /**
     * Runs an update pass on the single update thread: the runnable marks the handler running,
     * stamps the check time, runs the pending update and always clears the running flag and
     * `thread`.
     */
    private void startUpdate(final PendingUpdate pendingUpdate) {
        Runnable runable = new Runnable() {

            public void run() {

                try {
                    getHandler().setRunning(true);
                    latestUpdateCheck = System.currentTimeMillis();
                    pendingUpdate.run();

                } finally {
                    getHandler().setRunning(false);
                    thread = null;
                }

            }

        };
        synchronized (this) {
            // On an UpdateThread the pass runs inline without the enabled or busy checks;
            // elsewhere a request made while disabled or while an update is running is dropped,
            // not queued.
            if (Thread.currentThread() instanceof UpdateThread) {
                System.out.println("Start Update");
                runable.run();
            } else {

                if (enabled == false) { return; }

                if (thread != null) { return; }
                System.out.println("Start Update");
                thread = new UpdateThread(runable, "Updater");
                thread.start();
            }
        }
    }

    /**
     * Sum of the values for the running updates, 0 if none. Example: download speeds 100 and 50
     * with both running give 150.
     */
    protected long sum(long client, long self) {
        if (this.runningClientupdate && this.runningSelfupdate) {
            return client + self;
        } else if (this.runningClientupdate) {
            return client;
        } else if (this.runningSelfupdate) { return self; }
        return 0;
    }

    /**
     * Uninstall extensions
     */

    @Override
    public void uninstallExtension(String... parameters) throws InterruptedException {
        // Interrupts any running update, registers each uninstall request and starts a user check
        // while still holding the monitor, then waits outside the lock.
        synchronized (this) {
            if (thread != null) thread.interrupt();

            for (String s : parameters) {
                client.getExtensionManager().requestUninstallation(s);
            }
            runUpdateCheck(true);
        }
        waitForUpdate();

    }

    /**
     * update current status booleans which show if selfupdate or client update is runnung
     */
    private void updateRunningVariables() {
        // An IllegalStateException from isAtHead counts as "no update running" for that client.
        try {
            runningSelfupdate = !selfUpdateClient.isAtHead();
        } catch (IllegalStateException e) {

            runningSelfupdate = false;
        }
        try {
            runningClientupdate = !client.isAtHead();
        } catch (IllegalStateException e) {
            runningClientupdate = false;
        }

    }

    @Override
    public void waitForUpdate() throws InterruptedException {

        // Reads the field once, so a thread that clears `thread` in its finally is still joined;
        // returns at once when no update thread is set.
        Thread thread = this.thread;
        if (thread != null) thread.join();

    }

    @Override
    public void stopIntervalChecker() {

        // Nulling the field lets the checker thread see it should not start another update.
        Thread intervalChecker = this.intervalChecker;
        if (intervalChecker != null) {
            intervalChecker.interrupt();
            this.intervalChecker = null;
        }

    }

    public void setRestartEnabled(boolean b) {
        this.restartEnabled = b;
    }

    public boolean isRestartEnabled() {
        return this.restartEnabled;
    }

    public void setForceUpdateFlag(boolean b) {
        this.forceUpdateFlag = b;
    }

    public boolean isForceUpdateFlag() {
        return forceUpdateFlag;
    }

    /**
     * Acts only on a real change; switching off re-enables confirmation dialogs and rebuilds the
     * window, while switching on keeps the current window.
     */
    public void setUpdateOnExitFlag(boolean b) {
        if (b != this.updateOnExitFlag) {
            this.updateOnExitFlag = b;
            if (!b) {
                defaultHandler.setDoNotAsk(false);
                gui = createGui();
            }
        }

    }

    public boolean isUpdateOnExitFlag() {
        return this.updateOnExitFlag;
    }

    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        // Proxy authentication is delegated only to a handler installed through setHandler; with
        // the default handler this throws IllegalStateException.
        if (!hasJDHandler()) throw new IllegalStateException("Handler not seT");
        return getHandler().updateProxyAuth(retries, usedProxy, proxyAuths, url);
    }

    public boolean hasJDHandler() {
        // True only for a handler installed through setHandler, since null and the default handler
        // both count as absent.
        UpdateCallbackInterface ret = getHandler();
        return ret != null && ret != this.defaultHandler;
    }

    /**
     * Like updateProxyAuth, proxy selection requires a non-default handler.
     */
    public List<HTTPProxy> selectProxy(URL url) {
        if (!hasJDHandler()) throw new IllegalStateException("Handler not seT");
        return getHandler().selectProxy(url);
    }

    @Override
    public void requestFullExtensionUpdate(String... parameters) {
        client.getExtensionManager().requestFullExtensionUpdate(parameters);

    }

    @Override
    public void setGuiAlwaysOnTop(boolean enabled) {

        // Applied only when the value changes, and skipped while no window exists.
        if (this.alwaysOnTopExternal != enabled) {
            this.alwaysOnTopExternal = enabled;
            UIInterface g = this.gui;
            if (g != null) {
                g.setAlwaysOnTop(isAlwaysOnTopExternal());
            }

        }
    }

    public boolean isAlwaysOnTopExternal() {
        return this.alwaysOnTopExternal;
    }

}
