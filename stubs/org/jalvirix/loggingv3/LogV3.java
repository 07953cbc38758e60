// Stand-in for the maker's utility library: static facade over the process default logger.
package org.jalvirix.loggingv3;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class LogV3 {
    public static LogInterface defaultLogger() {
        return LoggerFactory.getDefaultLogger();
    }

    public static void info(final String msg) {
        defaultLogger().info(msg);
    }
}
