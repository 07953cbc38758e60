package org.jalvirix.updatesys.client;

import org.jalvirix.utils.logging2.LogInterface;

/**
 * Marks a non-fatal failure: it is logged and the work goes on.
 */
public class LogAndIgnoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogAndIgnoreException(Throwable cause) {
        super(cause);
    }

    /**
     * The wrapper tells log readers the failure was not fatal; the cause keeps the original stack.
     */
    public static void logTo(Throwable e, LogInterface logger) {
        logger.log(new LogAndIgnoreException(e));
    }
}
