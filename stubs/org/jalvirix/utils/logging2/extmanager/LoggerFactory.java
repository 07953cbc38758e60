// Stand-in for the maker's utility library: gives the process default logger.
package org.jalvirix.utils.logging2.extmanager;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;

public class LoggerFactory {
    /** System property naming the LoggerFactory subclass that creates the default logger. */
    public static final String  PROPERTY = "org.jalvirix.LoggerFactory";
    private static LogInterface DEFAULT;

    public static synchronized LogInterface getDefaultLogger() {
        if (DEFAULT == null) {
            LoggerFactory factory = null;
            final String cls = System.getProperty(PROPERTY);
            if (cls != null) {
                try {
                    factory = (LoggerFactory) Class.forName(cls).newInstance();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
            DEFAULT = (factory == null ? new LoggerFactory() : factory).createDefaultLogger();
        }
        return DEFAULT;
    }

    /** Console logger unless a subclass does better. */
    public LogInterface createDefaultLogger() {
        return new LogSource("Default");
    }
}
