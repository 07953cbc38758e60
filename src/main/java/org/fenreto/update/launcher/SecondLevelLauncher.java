/*
 * Bootstraps the application process: a static initializer sets system properties, logging and
 * stream copies, then main hands over to runMain. runMain starts a delayed last-chance thread,
 * redirects launches from other jar names and calls init. init parses arguments, enforces a single
 * instance, checks the jar name and crash logs, builds the shared UPDATE_MANAGER and chooses an
 * update run, self-test, extension install or removal, or a normal launch. A normal launch hands
 * off to StandaloneLauncher, wires the update manager into UpdateController and patches the
 * uninstaller jar. Failures on the main paths log, show a dialog, run the last-chance manager and
 * exit with status 1.
 */
package org.fenreto.update.launcher;

import java.awt.Window;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Date;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.jalvirix.app.launcher.parameterparser.CommandSwitch;
import org.jalvirix.app.launcher.parameterparser.ParameterParser;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.logging2.LogSourceRedirector;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.singleapp.AnotherInstanceRunningException;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.launcher.StandaloneLauncher;
import org.fenreto.logging.LogController;
import org.fenreto.update.DialogHook;
import org.fenreto.update.LaunchState;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.gui.LAFManager;
import org.fenreto.update.gui.UpdateGui;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.launcher.singleinstance.SingleInstanceController;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.ForcedShutdown;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.LastChanceSettings;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;
import org.fenreto.updatev2.UpdateController;
import org.fenreto.updatev2.UpdateSettings;

/**
 * The Master class. This class is loaded if jd gets started
 * 
 */

public class SecondLevelLauncher {

    private static final String      SELFTEST_POLL_RELPATH_REGEX = "tmp[/\\\\]selftest_(\\d+)";
    /**
     * Switch name that makes the UpdateManager install on exit. init ignores it when selftest is
     * also present.
     */
    private static final String      UPDATE_ON_EXIT              = "updateonexit";

    /**
     * Stays null until init assigns it. The jar-replacing thread in runMain checks for null and
     * falls back to printStackTrace.
     */
    private static LogSource         LOGGER;
    /**
     * Assigned once in init. The Timeouter thread and updateUninstallerCode read it, so they rely
     * on init having built it first.
     */
    public static UpdateManager      UPDATE_MANAGER;

    static {
        // Set only when absent, so a value passed with -D on the command line wins.
        if (System.getProperty("org.jalvirix.LoggerFactory") == null) {
            System.setProperty("org.jalvirix.LoggerFactory", LogSourceRedirector.class.getName());
        }

        // As above, an explicit -D value is kept and only a missing one gets the default.
        if (System.getProperty("java.net.preferIPv6Addresses") == null) {
            System.setProperty("java.net.preferIPv6Addresses", "system");
        }
        // Runs before the root is queried and logged just below.
        Application.setApplication(".jd_home");
        String root = Application.getRoot(SecondLevelLauncher.class);
        LogV3.info("Application Root: " + root);

        // Makes the JDK sorts use the legacy merge sort instead of TimSort. That sort does not
        // throw when a comparator breaks its contract.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // A failure here is swallowed so class initialization, and with it startup, still
        // completes.
        try {
            ByPassEntropyBlock.init();
        } catch (final Throwable e) {
            // ignore the error
        }
        try {

            // A negative TTL of 0 means failed DNS lookups are not cached, so a host that failed
            // once is looked up again on the next attempt.
            java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");

        } catch (final Throwable e) {
        }
        final String prefix = "org/fenreto/";
        AWUTheme.I().setNameSpace(prefix);
        ShutdownController.getInstance().setLogger(LogController.getInstance().getLogger(ShutdownController.class.getName()));
        // Each of these properties names a file that receives a copy of stderr or stdout from now
        // on.
        if (System.getProperty("syserr") != null) {
            final File file = new File(System.getProperty("syserr"));
            Application.addStreamCopy(file, Application.ERR_OUT);
        }
        if (System.getProperty("sysout") != null) {
            final File file = new File(System.getProperty("sysout"));
            Application.addStreamCopy(file, Application.STD_OUT);
        }

    }

    /**
     * The language stored in cfg/language.json wins over the desired language. When the file is
     * missing or its value is empty, the desired language is set back as it is. Any throwable is
     * printed and ignored, so startup continues with whatever language was last set.
     */
    public static void checkLanguageSwitch(String[] args) {
        try {
            File language = Application.getResource("cfg/language.json");
            String lng = null;

            if (language.isFile()) {
                // The desired language is passed as the default, so a file without the key yields
                // that value instead of null.
                lng = JSonStorage.restoreFrom(language, true, JSonStorage.KEY, TypeRef.STRING, TranslationFactory.getDesiredLanguage());
            }
            if (StringUtils.isEmpty(lng)) {
                lng = TranslationFactory.getDesiredLanguage();
            }

            TranslationFactory.setDesiredLanguage(lng);

            // Every occurrence is applied in order, so with two -translatortest switches the later
            // one decides.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-translatortest")) {
                    TranslationFactory.setDesiredLanguage(args[i + 1]);
                }

            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        runMain(args);
    }

    /**
     * The Main entry point
     * 
     * @param args
     */

    public static void runMain(final String[] args) {
        try {

            System.setProperty("k", "YOUR_KEY_HERE");
            try {
                // A failure to attach the logger is only printed. The last-chance thread below
                // still starts.
                LastChanceManager.getInstance().setLogger(LogController.getInstance().getLogger("LastChanceManager"));
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            // Waits 15,000 ms in self-test mode and 60,000 ms otherwise before running the
            // last-chance manager. Outside self-test it gives up when auto update checks and
            // background last chance are both disabled.
            new Thread("Last Chance") {
                public void run() {
                    try {
                        final boolean selfTest = Arrays.asList(args).contains("-selftest");
                        LastChanceManager.getInstance().setSelfTest(selfTest);
                        if (selfTest) {
                            Thread.sleep(15000);
                        } else {
                            Thread.sleep(60000);
                        }
                        try {
                            if (!selfTest) {
                                // If reading either setting throws, the catch below logs it and
                                // the manager still runs.
                                if (!JsonConfig.create(UpdateSettings.class).isAutoUpdateCheckEnabled() && !JsonConfig.create(LastChanceSettings.class).isBackgroundLastChanceEnabled()) {
                                    LoggerFactory.getDefaultLogger().info("AutoUpdateCheck and BackgroundLastChance are both disabled!");
                                    return;
                                }
                            }

                        } catch (final Throwable e) {
                            LoggerFactory.getDefaultLogger().log(e);
                        }
                        LastChanceManager.getInstance().run();
                    } catch (final Throwable e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    }
                };
            }.start();

            /**
             * sets a classloader extension. This class implements ClassLoaderExtension. On bootstrapping the classloader, we check if
             * there is a System.property that contains a valid class name. if so, we instantiate this class and give it some context. then
             * it adds a URL to the classloader
             */

            System.setProperty("classloader_00000000", "org.fenreto.update.launcher.ClassLoaderExtensionImpl");
            // When started from a jar that is not FenreTo.jar, a fresh FenreTo.jar process
            // is spawned with -forceupdate, and this process exits at once.
            if (Application.isJared(SecondLevelLauncher.class)) {
                // The comparison on the next line ignores case.
                String jarname = Application.getJarName(SecondLevelLauncher.class);
                if ("FenreTo.jar".equalsIgnoreCase(jarname)) {
                    // Runs on its own thread, so copying the jar does not hold up init.
                    new Thread() {
                        public void run() {
                            replace("Updater.jar");
                            replace("jdupdate.jar");
                            // Windows file names usually ignore case, so these two spellings would
                            // name the same file as jdupdate.jar there. They are only replaced on
                            // other systems.
                            if (!CrossSystem.isWindows()) {
                                replace("JDUpdate.jar");
                                replace("jdUpdate.jar");
                            }
                        };

                        // The old updater jar is overwritten with a copy of FenreTo.jar only
                        // when it exists and could be deleted, so a locked file is left as it is.
                        protected void replace(String file) {
                            try {
                                File res = Application.getResource(file);
                                if (res.exists()) {
                                    if (res.delete()) {
                                        IO.copyFile(Application.getResource("FenreTo.jar"), res);
                                    }
                                }
                            } catch (final Throwable e) {
                                if (LOGGER != null) {
                                    LOGGER.log(e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }.start();
                } else {
                    // The child gets the relative name FenreTo.jar, which is resolved against this
                    // process's working directory. This process then exits with status 0 without
                    // running init.
                    ProcessBuilderFactory.create(CrossSystem.getJavaBinary(), "-jar", "FenreTo.jar", "-forceupdate").start();
                    System.exit(0);
                }
            }
            /*
             * init
             */
            init(args);

        } catch (final Throwable e) {
            // Fatal startup path. The error is printed and logged, a dialog is shown if possible,
            // then last chance runs, shutdown is requested and the process exits with status 1.
            e.printStackTrace();
            try {
                LoggerFactory.getDefaultLogger().log(e);
            } catch (final Throwable e1) {
            }
            try {
                DialogHook.showExceptionDialog(0x910, "Exception occured", "An unexpected error occured.\r\nFenreTo will try to fix this. If this happens again, please contact our support.", e);
            } catch (final Throwable e1) {
            }
            LastChanceManager.getInstance().run();
            ShutdownController.getInstance().requestShutdown();
            System.exit(1);
        }

    }

    /**
     * Order matters here. The LAF manager and language are set before any dialog can appear, and
     * LOGGER is assigned before its first use. UPDATE_MANAGER exists only after the parameter,
     * single-instance and jar-name checks have passed.
     */
    public static void init(String[] args) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {

        Thread timeout = null;
        Dialog.getInstance().setLafManager(LAFManager.getInstance());

        checkLanguageSwitch(args);
        try {
            if (CrossSystem.isWindows()) {
                final String d3d = System.getProperty("sun.java2d.d3d");
                // An unset value or "false" both lead to forcing the pipeline off. Any other
                // explicit value, such as "true", is kept.
                if (d3d == null || StringUtils.equalsIgnoreCase(d3d, "false")) {

                    // disable the d3d render pipeline

                    System.setProperty("sun.java2d.d3d", "false");

                    System.setProperty("sun.awt.nopixfmt", "true");

                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LOGGER = LogController.getInstance().getLogger(SecondLevelLauncher.class.getName());
        try {
            // Passes a list of environment-derived property names. If that overload throws, the
            // plain overload is used instead.
            Application.printSystemProperties(LOGGER, Arrays.asList("env_MYJD_USER", "env_MYJD_PASSWORD", "env_JD_PASSWORD", "env_JD_EMAIL"));
        } catch (final Throwable e) {
            Application.printSystemProperties(LOGGER);
        }
        LOGGER.info("Args: " + Arrays.toString(args));
        long t = System.currentTimeMillis();

        final ParameterParser pp = RestartController.getInstance().getParameterParser(args);
        LOGGER.info("Restart Controller init done in " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();

        LOGGER.info("Parse Arguments");
        pp.parse(null);
        final File appRoot = new File(Application.getHome());
        // Example: a home of /opt/app/tmp/update/self/JDU matches with either separator and gets a
        // parameterless selftest switch added.
        if (!pp.hasCommandSwitch("selftest") && appRoot.getPath().matches(".+[/\\\\]tmp[/\\\\]update[/\\\\]self[/\\\\]JDU$")) {
            // if the folder seems to be from an update, then auto-switch to
            // -selftest mode
            pp.getMap().put("selftest", new CommandSwitch("selftest", new String[0]));
        }
        LOGGER.info("Parameter Parse done in " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        LOGGER.info("Single Instance Controller");
        // Set from the final switch map, so the auto-added selftest switch above counts too.
        UpdateClient.PROCESS_IS_SELFTEST = pp.hasCommandSwitch("selftest");
        SingleInstanceController singleInstance = null;
        // With -n or selftest no controller is created, and singleInstance reaches launchFenreTo
        // as null.
        if (!pp.hasCommandSwitch("n") && !pp.hasCommandSwitch("selftest")) {
            singleInstance = new SingleInstanceController();
            try {
                singleInstance.start();
            } catch (final AnotherInstanceRunningException e) {
                LOGGER.info("existing jD instance found!");
                if (args.length == 0) {
                    /* JD is already started, so bring it to front */
                    args = new String[] { "--focus" };
                }
                LOGGER.info("Send parameters to existing jD instance and exit: " + Arrays.toString(args));
                // If sending fails, execution falls through and this process goes on to launch as
                // well.
                if (singleInstance.sendToRunningInstance(args)) {
                    /* we return true if we sent the parameter to an existing instance */
                    System.exit(1);
                }
            } catch (final Exception e) {
                // Any other failure is logged, and startup continues without single-instance
                // protection.
                LOGGER.log(e);
                LOGGER.info("Instance Handling not possible!");
            }
        }
        LOGGER.info("Single Instance init done in " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        if (!pp.hasCommandSwitch("selftest")) {
            // Crash logs are examined outside self-test only, and before the jar-name check can
            // exit the process.
            checkHSErrFiles();

            String name = "FenreTo.jar";
            // When not running from a jar, the name stays FenreTo.jar and the check below passes.
            if (Application.isJared(null)) {
                name = Application.getJarName(SecondLevelLauncher.class);
            }
            // Anything but a jar named exactly FenreTo.jar (case-sensitive here) ends the
            // process. A console prompt is shown when headless, otherwise a dialog.
            if (!"FenreTo.jar".equals(name)) {
                if (Application.isHeadless()) {
                    final ConsoleDialog cd = new ConsoleDialog("Error");
                    cd.start();
                    cd.printLines("Please make sure that FenreTo.jar is written correctly. Bad Name: " + name);
                    try {
                        cd.waitYesOrNo(Dialog.BUTTONS_HIDE_CANCEL, "ok", "cancel");

                    } catch (DialogCanceledException e) {
                        e.printStackTrace();
                    } catch (DialogClosedException e) {
                        e.printStackTrace();
                    } finally {
                        cd.end();
                    }

                    // Exits whether the user confirms, cancels or closes the console prompt.
                    System.exit(1);
                } else {
                    try {
                        Dialog.getInstance().showConfirmDialog(Dialog.BUTTONS_HIDE_CANCEL, _AWU.T.DIALOG_ERROR_TITLE(), "Please make sure that FenreTo.jar is written correctly. Bad Name: " + name, AWUTheme.I().getIcon(Dialog.ICON_ERROR, 32), null, null);
                    } catch (DialogClosedException e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    } catch (DialogCanceledException e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    }
                }
                // Reached after the GUI dialog too, so a bad jar name always ends the process
                // here.
                System.exit(1);
            }
        }
        LOGGER.info("Init UpdateManager");
        t = System.currentTimeMillis();
        final UpdateSettings setup = JsonConfig.create(UpdateSettings.class);

        // The update-on-exit flag is true only with updateonexit and without selftest.
        UPDATE_MANAGER = new UpdateManager(setup, !pp.hasCommandSwitch("selftest") && pp.hasCommandSwitch(UPDATE_ON_EXIT));
        LOGGER.info("Update Manager init done in " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        // use /norestart switch to disable restarts
        UPDATE_MANAGER.setRestartEnabled(!pp.hasCommandSwitch("norestart"));

        boolean runUpdate = false;

        // Besides forcing an update run, the flag later keeps the updater GUI hidden during that
        // run.
        if (pp.hasCommandSwitch("forceupdate")) {
            runUpdate = true;
            UPDATE_MANAGER.setForceUpdateFlag(true);
        }

        // Headless jar runs always perform an update run, because no GUI updater is available
        // later; update-on-exit instead installs in finish() before its forced shutdown.
        if (Application.isHeadless()) {
            if (Application.isJared(null) && !UPDATE_MANAGER.isUpdateOnExitFlag()) {
                runUpdate = true;
            }
        }
        if (pp.hasCommandSwitch("selftest")) {
            // In self-test the last-chance manager runs at once on its own thread, besides the
            // delayed one started in runMain. A watchdog bounds the test's duration.
            new Thread("LastChanceSelfTest") {
                public void run() {
                    LastChanceManager.getInstance().run();

                };
            }.start();
            startSelfTestKiller();
        }

        if (pp.hasCommandSwitch("selfupdateerror")) {
            // The switch's first parameter becomes the message, or an empty string when it has
            // none.
            DialogHook.showErrorDialog(0, "Selfupdate Error", pp.getCommandSwitch("selfupdateerror").getParameters().length > 0 ? pp.getCommandSwitch("selfupdateerror").getParameters()[0] : "");
        }
        if (pp.hasCommandSwitch("afterupdate")) {
            try {
                // Exceptions from the post-update hook are swallowed, so the launch continues.
                UPDATE_MANAGER.onSelfUpdateSuccessful();
            } catch (final Exception e) {

            }
        }

        final long startTime = System.currentTimeMillis();

        // finish is skipped when an update run is pending, because that run happens further down.
        // Its argument is true with update, afterupdate or update-on-exit.
        if (!pp.hasCommandSwitch("selftest")) {
            if (runUpdate) {
            } else {
                UPDATE_MANAGER.finish(pp.hasCommandSwitch("update") || pp.hasCommandSwitch("afterupdate") || UPDATE_MANAGER.isUpdateOnExitFlag());
                LOGGER.info("Finished Installation");
            }
        }
        // After finish has installed, update-on-exit ends the process. The flag is cleared next,
        // so the check after waitForUpdate sees it only if the update run sets it again.
        if (UPDATE_MANAGER.isUpdateOnExitFlag()) {
            ShutdownController.getInstance().requestShutdown(new ForcedShutdown());
        }
        UPDATE_MANAGER.setUpdateOnExitFlag(false);

        /*
         * lets run a selftest
         */
        if (pp.hasCommandSwitch("selftest")) {
            LOGGER.info("Run Selftest");
            // Parameter 0 is the relative path and parameter 1 the root directory passed to
            // SelfTest.
            final String relPath = pp.getCommandSwitch("selftest").getParameters()[0];
            final File root = new File(pp.getCommandSwitch("selftest").getParameters()[1]);
            final SelfTest test = new SelfTest(UPDATE_MANAGER, root, relPath);
            test.run();
            // The exit status is 1 after every self-test, whatever its outcome.
            ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());

            System.exit(1);
        }

        // Installing or removing extensions always turns on the update run below.
        if (pp.hasCommandSwitch("install")) {
            runUpdate = true;
            UPDATE_MANAGER.installExtension(pp.getCommandSwitch("install").getParameters());

        }
        if (pp.hasCommandSwitch("remove")) {
            runUpdate = true;

            UPDATE_MANAGER.uninstallExtension(pp.getCommandSwitch("remove").getParameters());
        }
        if (runUpdate) {
            // The GUI is shown unless forceupdate set the force flag.
            if (!UPDATE_MANAGER.isForceUpdateFlag()) {
                UPDATE_MANAGER.setGuiVisible(true, true);
            }
            // Starts a check and then blocks in waitForUpdate until it ends, before the restart
            // checks below run.
            UPDATE_MANAGER.runUpdateCheck(true);

            UPDATE_MANAGER.waitForUpdate();

            // exitafterupdate, or an update-on-exit flag set during the run, ends the process
            // instead of launching.
            if (pp.hasCommandSwitch("exitafterupdate") || UPDATE_MANAGER.isUpdateOnExitFlag()) {
                ShutdownController.getInstance().requestShutdown(new ForcedShutdown());
            }
        }
        // Example: a modified entry "JD: libs/laf/x.jar" or "libs/laf/x.jar" triggers a forced
        // restart. Other paths do not.
        if (!Application.isHeadless()) {
            // if certain jars were changed that are already in use, we need to restart.
            for (final InstallLog l : UPDATE_MANAGER.getInstallLogs()) {
                if (l != null) {
                    for (final String s : l.getModifiedRestartRequiredFiles()) {
                        if (s.startsWith("JD: libs/laf/") || s.startsWith("libs/laf/")) {

                            RestartController.getInstance().directRestart(new ForcedRestartRequest());

                        }
                    }
                }
            }
        }
        try {
            // lets run an update check after about 90 seconds to make sure
            // that the updatechecks are still running while
            // jd runs
            timeout = new Thread("Timeouter") {

                public void run() {
                    try {
                        if (setup.isAutoUpdateCheckEnabled()) {
                            final long timeToWait = 90 * 1000l;
                            Thread.sleep(timeToWait);
                            // A latest-check time older than startTime means no check has run
                            // since the launch decision was taken.
                            if (UPDATE_MANAGER.getLatestUpdateCheck() < startTime) {
                                LOGGER.info("RUN Startupcheck");
                                UPDATE_MANAGER.runUpdateCheck(false);
                            }
                        }
                    } catch (final InterruptedException e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    }
                }
            };
            if (Application.isJared(null)) {
                timeout.start();
            }
            // The state moves to JD_RUNNING only after launchFenreTo returns without throwing.
            UPDATE_MANAGER.setLaunchState(LaunchState.LAUNCHING_JD);

            // Lets the failure path below be exercised on purpose.
            if (pp.hasCommandSwitch("debug_launchfail")) {
                throw new Exception("Debug");
            }
            launchFenreTo(setup, args, singleInstance);

            UPDATE_MANAGER.setLaunchState(LaunchState.JD_RUNNING);
            // The handlers are wired in both directions only after a successful launch, before the
            // uninstaller jar is patched.
            UPDATE_MANAGER.setHandler(UpdateController.getInstance());
            UpdateController.getInstance().setHandler(UPDATE_MANAGER, UPDATE_MANAGER.getSettings(), UPDATE_MANAGER.getClientSetup().getApplicationIdentifier(), "JDU");
            updateUninstallerCode();
        } catch (final Throwable e1) {

            // Launch failed. The Timeouter is interrupted so it cannot start its own check, then a
            // visible, blocking update check is run. After that come the error dialog, last chance
            // and exit status 1.
            e1.printStackTrace();
            try {
                if (timeout != null) {
                    timeout.interrupt();
                }
            } catch (final Throwable ie) {
                ie.printStackTrace();
            }
            try {
                if (UPDATE_MANAGER != null) {
                    LoggerFactory.getDefaultLogger().log(e1);

                    UPDATE_MANAGER.setGuiVisible(true, true);

                    UPDATE_MANAGER.runUpdateCheck(true);

                    UPDATE_MANAGER.waitForUpdate();
                }
            } catch (final Throwable e2) {
                e2.printStackTrace();
            }
            try {
                final ExceptionDialog dialog = new ExceptionDialog(0x910, "Exception occured", "An unexpected error occured during FenreTo Startup.\r\nPlease contact our Support for more information.", e1, null, null);

                Dialog.getInstance().showDialog(dialog);

            } catch (final Throwable e2) {

            }
            LastChanceManager.getInstance().run();
            ShutdownController.getInstance().requestShutdown();

            System.exit(1);

        }
    }

    /**
     * Patches .install4j/user.jar by merging a delta bundled as a resource into it. The result
     * replaces the jar. An InterruptedException is rethrown, and every other failure is only
     * logged.
     */
    private static void updateUninstallerCode() throws InterruptedException {

        final File file = Application.getResource(".install4j/user.jar");
        try {
            // The uninstaller jar is patched only when it exists and there is no
            // .install4j/user/FenreTo.jar. It must also be an old user jar that lacks the
            // version marker entry.
            if (file.isFile() && !Application.getResource(".install4j/user/FenreTo.jar").exists()) {
                boolean isNew = false;
                boolean isOldUserJar = false;
                // The jar is closed in the finally block, before anything writes to or replaces
                // the file.
                final JarFile f = new JarFile(file);
                try {
                    // Marker entry whose presence means the jar already has the newer content.
                    isNew = f.getEntry("version29122020.txt") != null;
                    isOldUserJar = f.getEntry("org/jalvirix/install4j/WebLogger.class") != null;

                } finally {
                    f.close();
                }
                if (!isNew && isOldUserJar) {
                    LoggerFactory.getDefaultLogger().info("Fix Uninstaller");
                    final String path = "resources/install4j/user-install4j-before29122020.jar";
                    final URL url = Application.getRessourceURL(path, true);
                    if (url == null) {
                        throw new FileNotFoundException(path + " missing");
                    }
                    File tmp = null;

                    // Builds names from the current millisecond until one is not an existing file.
                    // A collision just retries with a later timestamp.
                    while (true) {
                        tmp = new File(file.getAbsoluteFile() + ".tmp." + System.currentTimeMillis());
                        if (tmp != null && !tmp.isFile()) {
                            break;
                        }
                    }
                    File result = null;
                    while (true) {
                        result = new File(file.getAbsoluteFile() + ".result." + System.currentTimeMillis());
                        if (result != null && !result.isFile()) {
                            break;
                        }
                    }
                    try {
                        final FileOutputStream fos = new FileOutputStream(tmp);
                        try {
                            // Copies the bundled resource into the temporary file so JarDeltaMerge
                            // can read it as a file.
                            IO.readStreamToOutputStream(-1, url.openStream(), fos, true);
                        } finally {
                            fos.close();
                        }
                        // Merges the delta in tmp with the current jar into result, which is then
                        // moved over the original.
                        final JarDeltaMerge merge = new JarDeltaMerge(tmp, file, result);
                        merge.mergeJarDelta(UPDATE_MANAGER.getClient());
                        UPDATE_MANAGER.getClient().getFileSystem().moveFile(result, file, true);
                    } finally {
                        // Both files are deleted on every path. After a successful move, result no
                        // longer exists at its old name.
                        tmp.delete();
                        result.delete();
                    }
                }
            }
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
    }

    /**
     * Scans the parent of the temp directory for JVM crash logs named hs_err_pid*.log. Every match
     * is moved into logs with a millisecond suffix, so each crash is reported once. Outside
     * headless mode, the contents of recent ones are shown together in one dialog.
     */
    private static void checkHSErrFiles() {
        try {
            File root = Application.getTemp().getParentFile();
            File[] errFiles = root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("hs_err_pid") && pathname.getName().endsWith(".log");
                }

            });
            if (errFiles != null && errFiles.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (File f : errFiles) {
                    try {
                        final long now = System.currentTimeMillis();
                        final long age = System.currentTimeMillis() - f.lastModified();
                        // 30 days is 2,592,000,000 ms, beyond the int range, so the long literal
                        // keeps the product from overflowing. Example: among 5 logs, one 40 days
                        // old is moved without being reported. With only 3 logs, even an old one
                        // is reported.
                        if (age > 30 * 24 * 60 * 60 * 1000l && errFiles.length > 3) {
                            f.renameTo(Application.getResource("logs/" + f.getName() + "." + now));
                            continue;
                        } else {

                            // Read before the rename below, and logged as severe even in headless
                            // mode.
                            final String str = IO.readFileToString(f);
                            LOGGER.severe(str);
                            if (StringUtils.isNotEmpty(str) && !Application.isHeadless()) {
                                sb.append(str);
                            }
                            f.renameTo(Application.getResource("logs/" + f.getName() + "." + now));
                        }
                    } catch (final IOException e) {
                        LOGGER.log(e);
                    }
                }
                if (sb.length() > 0) {
                    try {
                        final ExceptionDialog dialog = new ExceptionDialog(2064, "FenreTo crashed", "It seems that FenreTo crashed and did not terminate correctly.\r\nPlease contact our Support and forward the following details", new Exception(""), null, null) {

                            // Parents the dialog to a visible UpdateGui if there is one, otherwise
                            // to no window.
                            protected Window getDesiredRootFrame() {

                                for (final Window w : Window.getWindows()) {

                                    if (w instanceof UpdateGui && ((UpdateGui) w).isVisible()) {
                                        return w;
                                    }
                                }
                                return null;
                            }
                        };
                        dialog.setExpanded(true);

                        dialog.setMore(sb.toString());
                        // The builder is no longer needed once its text is in the dialog, and the
                        // reference is dropped before the dialog shows.
                        sb = null;
                        Dialog.getInstance().showDialog(dialog);

                    } catch (final DialogNoAnswerException e) {
                        LOGGER.log(e);
                    }

                }
            }

        } catch (Exception ignore) {
            LOGGER.log(ignore);
        }

    }

    /**
     * Watchdog for self-test mode that ends the process with status 1 after 300,000 ms, that is 5
     * minutes. As a daemon thread it does not keep the JVM alive once the test exits by itself.
     */
    private static void startSelfTestKiller() {
        final Thread observer = new Thread("SelfTestKiller") {

            @Override
            public void run() {
                try {
                    Thread.sleep(300000);
                    System.out.println("Leave after 5 minutes. Test Failed");
                    ShutdownController.getInstance().requestShutdown(true);
                    System.exit(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        };
        observer.setDaemon(true);
        observer.start();

    }

    /**
     * Makes sure cfg/uid holds an id, then starts the application through StandaloneLauncher. A
     * class-compatibility error deletes update/versioninfo. Any other failure checks the expected
     * jars first. Every failure is rethrown as JDLauncherFailedException.
     */
    private static void launchFenreTo(final UpdateSettings setup, final String[] args, SingleInstanceController singleInstanceController) throws JDLauncherFailedException {
        try {
            String uid;
            final File uidFile = Application.getResource("cfg/uid");
            if (uidFile.exists()) {
                uid = IO.readFileToTrimmedString(uidFile);
            } else {
                uid = null;
            }

            if (uid == null || StringUtils.isEmpty(uid)) {
                // Example: "fb_" + millis + "_" + a random double times millis gives an id such as
                // fb_1000_532.7.
                uid = "fb_" + System.currentTimeMillis() + "_" + Math.random() * System.currentTimeMillis();
                IO.writeStringToFile(uidFile, uid);
            }
            // Publishes the id as a system property. A failure anywhere in this block is
            // swallowed, so the launch still proceeds.
            System.setProperty(new String(new byte[] { 117, 105, 100 }, new String(new byte[] { 85, 84, 70, 45, 56 }, "UTF-8")), uid);
        } catch (final Throwable e) {
        }

        try {
            StandaloneLauncher.launchFenreTo(args, singleInstanceController);
            return;
        } catch (IncompatibleClassChangeError e) {
            LOGGER.log(e);
            try {
                LOGGER.info("Delete versioninfo");
                Files.deleteRecursiv(Application.getResource("update/versioninfo/"));
            } catch (final IOException e2) {
            }
            throw new JDLauncherFailedException(e);
        } catch (Throwable e) {

            e.printStackTrace();
            try {

                // Stops at the first missing or outdated jar. That path also clears
                // update/versioninfo, and the launch error is rethrown either way.
                checkJar("Core.jar");
                checkJar("extensions/Extraction.jar");
                checkJar("FenreTo.jar");
                checkJar("libs/bcprov-jdk15on.jar");
                checkJar("libs/cons.jar");
                checkJar("libs/Dynamics.jar");
                checkJar("libs/Filters.jar");
                checkJar("libs/image4j.jar");
                checkJar("libs/JAntiCaptcha.jar");
                checkJar("libs/JDGUI.jar");
                checkJar("libs/JDHttp.jar");
                checkJar("libs/JDUtils.jar");
                checkJar("libs/jna.jar");
                checkJar("libs/js.jar");
                checkJar("libs/laf/synthetica.jar");
                checkJar("libs/laf/syntheticaSimple2D.jar");
                checkJar("libs/sevenzipjbinding.jar");

            } catch (Exception x) {
                LOGGER.log(x);
                try {
                    LOGGER.info("Delete versioninfo");
                    Files.deleteRecursiv(Application.getResource("update/versioninfo/"));
                } catch (final IOException e2) {
                }

            }

            LOGGER.log(e);
            throw new JDLauncherFailedException(e);
        }
    }

    /**
     * Throws "Missing:" when the file does not exist. On Windows it also throws "OLD:" when the
     * file's modification time is before a fixed cutoff.
     */
    private static void checkJar(String relPath) throws Exception {
        if (!Application.getResource(relPath).exists()) {
            throw new Exception("Missing: " + relPath);
        }
        if (CrossSystem.isWindows()) {
            if (Application.getResource(relPath).lastModified() < new Date(113, 0, 28).getTime()) {
                throw new Exception("OLD: " + relPath);
            }
        }

    }

}
