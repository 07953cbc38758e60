/*
 * A singleton that keeps the parsed start arguments and can relaunch the program. directRestart
 * builds a "java -jar" command from the current jar name and the request's arguments, starts it in
 * the chosen folder and only then asks the shutdown controller to end this process. If the jar is
 * missing or the start fails, an IOException is thrown before the shutdown request, so this
 * process keeps running.
 */
package org.fenreto.updatev2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.app.launcher.parameterparser.ParameterParser;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.fenreto.logging.LogController;

/**
 * Owns the start arguments and restarts the program.
 */
public class RestartController {

    private static final RestartController INSTANCE = new RestartController();

    public static RestartController getInstance() {
        return INSTANCE;
    }

    private final LogSource  logger = LogController.getInstance().getLogger(RestartController.class.getName());
    private volatile File    root;
    private ParameterParser  parameterParser;

    private RestartController() {
    }

    /**
     * The first call's arguments are parsed and cached; later calls return that same parser and
     * ignore their own args.
     */
    public synchronized ParameterParser getParameterParser(String[] args) {
        if (parameterParser == null) {
            parameterParser = new ParameterParser(args);
        }
        return parameterParser;
    }

    /**
     * The folder the next restart starts from; null means the application root.
     */
    public void setRoot(File root) {
        this.root = root;
    }

    /**
     * Starts the program again with the request's arguments, then shuts this process down.
     */
    public void directRestart(ForcedRestartRequest request) throws IOException {
        // root is volatile, so a folder set from another thread is seen here.
        final File folder = root != null ? root : Application.getResource("");
        // This name is used whenever Application reports that the program is not running from a
        // jar.
        String jar = "FenreTo.jar";
        if (Application.isJared(null)) {
            jar = Application.getJarName(null);
        }
        final File jarFile = new File(folder, jar);
        // Started from the IDE there is no jar to restart.
        if (!jarFile.isFile()) throw new IOException("Cannot restart: missing " + jarFile);
        final List<String> call = new ArrayList<String>();
        call.add(CrossSystem.getJavaBinary());
        call.add("-jar");
        call.add(jarFile.getAbsolutePath());
        call.addAll(Arrays.asList(request.getArguments()));
        logger.info("Restart: " + call + " in " + folder);
        // inheritIO lets the new process write to this process's console, and start returns
        // without waiting for it.
        ProcessBuilderFactory.create(call.toArray(new String[0])).directory(folder).inheritIO().start();
        ShutdownController.getInstance().requestShutdown(new ForcedShutdown());
    }
}
