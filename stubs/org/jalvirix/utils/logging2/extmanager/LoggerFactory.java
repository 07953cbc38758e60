// Stand-in for the maker's utility library: gives the process default logger.
package org.jalvirix.utils.logging2.extmanager;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;

public class LoggerFactory {
    /**
     * The launcher names LogSourceRedirector in the system property "org.jalvirix.LoggerFactory"
     * so the default logger is a LogSource; here it always is one.
     */
    private static final LogInterface DEFAULT = new LogSource("Default");

    public static LogInterface getDefaultLogger() {
        return DEFAULT;
    }
}
