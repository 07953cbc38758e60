package org.fenreto.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;

/**
 * Hands out named loggers. Each writes everything to logs/&lt;name&gt;.log in the application
 * folder; the console gets INFO and above through the parent handlers.
 */
public class LogController {

    /**
     * Created eagerly, so every caller shares the one logger map without any extra locking.
     */
    private static final LogController    INSTANCE = new LogController();

    private final HashMap<String, LogSource> loggers  = new HashMap<String, LogSource>();

    public static LogController getInstance() {
        return INSTANCE;
    }

    private LogController() {
    }

    /**
     * Synchronized, so two threads asking for the same new name cannot both open the file and add
     * two handlers.
     */
    public synchronized LogSource getLogger(final String name) {
        LogSource ret = loggers.get(name);
        if (ret == null) {
            ret = new LogSource(name);
            // The file handler gets every level; per the class comment, the INFO limit for the
            // console sits on the parent handlers.
            ret.setLevel(Level.ALL);
            try {
                final File dir = Application.getResource("logs");
                // The mkdirs result is not checked; a folder that cannot be made fails when the
                // stream opens and lands in the catch below.
                dir.mkdirs();
                // A plain append stream, not a FileHandler: a second start that only hands over
                // its arguments writes into the same file instead of leaving lock files and
                // numbered copies.
                final StreamHandler handler = new StreamHandler(new FileOutputStream(new File(dir, name + ".log"), true), new LineFormatter()) {
                    // StreamHandler buffers, so each record is flushed at once and the file is
                    // complete even if the process ends abruptly.
                    @Override
                    public synchronized void publish(final LogRecord record) {
                        super.publish(record);
                        flush();
                    }
                };
                handler.setLevel(Level.ALL);
                // UTF-8 whatever the platform default is, so every log file reads the same.
                handler.setEncoding("UTF-8");
                ret.addHandler(handler);
            } catch (final Throwable e) {
                // A read-only folder must not stop the program; the console still logs.
                e.printStackTrace();
            }
            // Stored even when the file could not be opened, so later calls reuse the console-only
            // logger instead of retrying and printing the stack trace again.
            loggers.put(name, ret);
        }
        return ret;
    }

    private static class LineFormatter extends Formatter {

        /**
         * SimpleDateFormat is not thread-safe; format() is synchronized because this instance is
         * shared.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        @Override
        public synchronized String format(final LogRecord record) {
            final StringBuilder sb = new StringBuilder();
            sb.append(format.format(new Date(record.getMillis()))).append(' ').append(record.getLevel().getName());
            // The thread name is that of the caller, since publish runs on the logging thread.
            sb.append(" [").append(Thread.currentThread().getName()).append("] ").append(formatMessage(record)).append('\n');
            if (record.getThrown() != null) {
                final StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            }
            return sb.toString();
        }
    }
}
