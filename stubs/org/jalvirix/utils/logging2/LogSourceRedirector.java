// Stand-in for the maker's utility library: logger factory whose default logger is a LogSource.
package org.jalvirix.utils.logging2;

import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class LogSourceRedirector extends LoggerFactory {
    public LogSourceRedirector() {
    }

    @Override
    public LogInterface createDefaultLogger() {
        return new LogSource("Default");
    }
}
