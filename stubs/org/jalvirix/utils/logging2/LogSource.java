// Stand-in for the maker's utility library: a named logger over java.util.logging.
package org.jalvirix.utils.logging2;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogSource extends Logger implements LogInterface {
    /**
     * Records go to the root logger's handlers (console, plus whatever the application adds)
     * and to handlers added to this source.
     */
    public LogSource(final String name) {
        super(name, null);
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(final Throwable e) {
        exception(String.valueOf(e), e);
    }

    @Override
    public void exception(final String msg, final Throwable e) {
        // the source is the throw site, not this helper
        final LogRecord r = new LogRecord(Level.SEVERE, msg);
        r.setThrown(e);
        r.setLoggerName(getName());
        final StackTraceElement[] st = e == null ? null : e.getStackTrace();
        if (st != null && st.length > 0) {
            r.setSourceClassName(st[0].getClassName());
            r.setSourceMethodName(st[0].getMethodName());
        }
        log(r);
    }
}
