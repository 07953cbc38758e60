/*
 * Turns a Throwable into a storable tree for an EXCEPTION batch item. Each level keeps the class
 * name, message and stack frames, an optional details map, its converted cause and, after a Java
 * version check, its suppressed throwables. The throwable constructor works in a fixed order: it
 * converts the throwable, records the current thread, and then hashes the tree's stack trace ID
 * with SHA-256 into stacktraceID. Equal traces therefore get equal IDs whatever their messages.
 * The no-argument constructors leave every field unset, to be filled through the setters.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;

public class ExceptionTrackData extends AbstractTrackDataItem implements Storable {
    /**
     * Holds one stack frame as four plain fields that can be read and written through getters and
     * setters.
     */
    public static class StackTraceElementStorable implements Storable {
        private String file;
        private int    line;
        private String method;
        private String clazz;

        /**
         * @return the file
         */
        public String getFile() {
            return file;
        }

        /**
         * @param file
         *            the file to set
         */
        public void setFile(String file) {
            this.file = file;
        }

        /**
         * @return the line
         */
        public int getLine() {
            return line;
        }

        /**
         * @param line
         *            the line to set
         */
        public void setLine(int line) {
            this.line = line;
        }

        /**
         * @return the method
         */
        public String getMethod() {
            return method;
        }

        /**
         * @param method
         *            the method to set
         */
        public void setMethod(String method) {
            this.method = method;
        }

        /**
         * @return the clazz
         */
        public String getClazz() {
            return clazz;
        }

        /**
         * @param clazz
         *            the clazz to set
         */
        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public StackTraceElementStorable() {

        }

        /**
         * Copies the four parts of the frame; as with StackTraceElement itself, file may be null
         * and line negative when that information is not available.
         */
        public StackTraceElementStorable(StackTraceElement st) {
            clazz = st.getClassName();
            method = st.getMethodName();
            line = st.getLineNumber();
            file = st.getFileName();

        }

    }

    /**
     * Type token for the storage layer; the empty anonymous subclass keeps the generic argument
     * readable at runtime.
     */
    public static final TypeRef<ExceptionTrackData> TYPEREF = new TypeRef<ExceptionTrackData>(ExceptionTrackData.class) {
                                                            };
    /**
     * Root of the converted tree; the throwable constructor sets it before the stack trace ID is
     * derived from it.
     */
    private ExceptionStorable                      exception;

    /**
     * Starts each top-level conversion with an empty visited set, so cycle detection covers one
     * cause chain only; suppressed throwables are converted through here too and so begin their
     * own set.
     */
    private static ExceptionStorable build(Throwable e) {
        return buildExceptionStorable(e, new HashSet<Throwable>());
    }

    public static class ExceptionStorable implements Storable {
        public static final TypeRef<ExceptionStorable> TYPE = new TypeRef<ExceptionStorable>(ExceptionStorable.class) {
                                                            };

        /**
         * Builds the text the SHA-256 ID is computed from: the class name and a line break, then
         * for each frame a line break and class.file.line.method, then the cause's whole ID
         * appended with no separator. Message, details and suppressed entries are left out, so the
         * same exception class thrown at the same frames with different messages gives the same
         * ID. Example: class a.E with the single frame Foo, Foo.java, 12, run gives a.E, two CRLF
         * pairs, then Foo.Foo.java.12.run; a null file appears as the text null.
         */
        public String toStackTraceID() {
            final StringBuilder sb = new StringBuilder();
            sb.append(getClazz());
            sb.append("\r\n");
            if (stacktrace != null) {
                for (final StackTraceElementStorable e : stacktrace) {
                    sb.append("\r\n");
                    sb.append(e.clazz).append(".").append(e.file).append(".").append(e.line).append(".").append(e.method);
                }
            }
            // The recursion ends because conversion already cut any cycle to a null cause.
            if (cause != null) {
                sb.append(cause.toStackTraceID());
            }
            return sb.toString();

        }

        /**
         * @return the clazz
         */
        public String getClazz() {
            return clazz;
        }

        /**
         * @param clazz
         *            the clazz to set
         */
        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        /**
         * @return the message
         */
        public String getMessage() {
            return message;
        }

        /**
         * @param message
         *            the message to set
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * @return the stacktrace
         */
        public List<StackTraceElementStorable> getStacktrace() {
            return stacktrace;
        }

        /**
         * @param stacktrace
         *            the stacktrace to set
         */
        public void setStacktrace(List<StackTraceElementStorable> stacktrace) {
            this.stacktrace = stacktrace;
        }

        /**
         * @return the cause
         */
        public ExceptionStorable getCause() {
            return cause;
        }

        /**
         * @param cause
         *            the cause to set
         */
        public void setCause(ExceptionStorable cause) {
            this.cause = cause;
        }

        /**
         * @return the details
         */
        @AllowNonStorableObjects
        public HashMap<String, Object> getDetails() {
            return details;
        }

        /**
         * @param details
         *            the details to set
         */
        public void setDetails(HashMap<String, Object> details) {
            this.details = details;
        }

        /**
         * @return the suppressed
         */
        public ArrayList<ExceptionStorable> getSuppressed() {
            return suppressed;
        }

        /**
         * @param suppressed
         *            the suppressed to set
         */
        public void setSuppressed(ArrayList<ExceptionStorable> suppressed) {
            this.suppressed = suppressed;
        }

        private String                       clazz;

        private String                       message;
        private List<StackTraceElementStorable>       stacktrace;
        private ExceptionStorable            cause;
        /**
         * Null unless suppressed throwables were converted; the conversion never stores an empty
         * list here.
         */
        private ArrayList<ExceptionStorable> suppressed;
        /**
         * Null unless the throwable supplied a map or was an OutOfMemoryError; values are plain
         * Objects such as the Long memory figures.
         */
        private HashMap<String, Object>      details;

    }

    /**
     * Recursive conversion; visited records the throwables already converted so that a cyclic
     * cause chain ends instead of recursing forever.
     */
    private static ExceptionStorable buildExceptionStorable(Throwable e, HashSet<Throwable> visited) {
        // Example: A caused by B caused by A converts to A, then B, and B's cause is null.
        if (!visited.add(e)) {
            return null;
        }

        final ExceptionStorable ret = new ExceptionStorable();
        // Details supplied by the throwable itself come first; the OutOfMemoryError branch below
        // adds to the same map and creates it only when this step left it null.
        if (e instanceof TrackDataProviderInterface) {
            ret.details = ((TrackDataProviderInterface) e).getTrackDataMap(ExceptionTrackData.class);
        }
        if (e instanceof OutOfMemoryError) {
            if (ret.details == null) {
                ret.details = new HashMap<String, Object>();
            }
            // Heap figures from the memory MXBean and runtime figures are read in separate try
            // blocks, so a failure in the first is logged and the second still runs; heapMax is -1
            // when the JVM defines no maximum.
            try {
                final MemoryUsage memory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                if (memory != null) {
                    ret.details.put("heapUsed", memory.getUsed());
                    ret.details.put("heapCommitted", memory.getCommitted());
                    ret.details.put("heapMax", memory.getMax());
                }
            } catch (final Throwable ex) {
                LogV3.defaultLogger().log(ex);
            }
            try {
                ret.details.put("freeMemory", Runtime.getRuntime().freeMemory());
                ret.details.put("maxMemory", Runtime.getRuntime().maxMemory());
                ret.details.put("totalMemory", Runtime.getRuntime().totalMemory());
            } catch (final Throwable ex) {
                LogV3.defaultLogger().log(ex);
            }

        }
        ret.clazz = e.getClass().getName();
        ret.message = e.getMessage();
        // Frames keep getStackTrace order, innermost call first; an empty trace gives an empty
        // list, not null.
        ret.stacktrace = new ArrayList<ExceptionTrackData.StackTraceElementStorable>();
        for (final StackTraceElement st : e.getStackTrace()) {
            ret.stacktrace.add(new StackTraceElementStorable(st));
        }
        // The cause is converted with the same visited set, which is what lets a cyclic chain end.
        if (e.getCause() != null) {
            ret.cause = buildExceptionStorable(e.getCause(), visited);
        }
        // Suppressed throwables are converted only when Application.getJavaVersion() returns at
        // least 17000000 and the array is non-empty; in every other case suppressed stays null.
        if (Application.getJavaVersion() >= 17000000L && e.getSuppressed() != null && e.getSuppressed().length > 0) {
            final ArrayList<ExceptionStorable> list = new ArrayList<ExceptionTrackData.ExceptionStorable>();
            for (final Throwable s : e.getSuppressed()) {
                // Each goes through build, so each gets a fresh visited set and its cause chain is
                // checked apart from this one.
                list.add(build(s));
            }
            ret.suppressed = list;
        }
        return ret;
    }

    public ExceptionStorable getException() {
        return exception;
    }

    public void setException(ExceptionStorable exception) {
        this.exception = exception;
    }

    /**
     * @return the threadName
     */
    public String getThreadName() {
        return threadName;
    }

    /**
     * @param threadName
     *            the threadName to set
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * @return the threadID
     */
    public long getThreadID() {
        return threadID;
    }

    /**
     * @param threadID
     *            the threadID to set
     */
    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    /**
     * @return the stackTraceHash
     */
    public String getStacktraceID() {
        return stacktraceID;
    }

    /**
     * @param stackTraceHash
     *            the stackTraceHash to set
     */
    public void setStacktraceID(String stackTraceHash) {
        stacktraceID = stackTraceHash;
    }

    private String   threadName;
    private long     threadID;
    /**
     * SHA-256 of the root's toStackTraceID; set by the throwable constructor or through
     * setStacktraceID.
     */
    protected String stacktraceID;

    /**
     * Leaves exception, thread and ID unset, for instances filled through the setters.
     */
    public ExceptionTrackData() {
        super(BatchJobType.EXCEPTION);
    }

    /**
     * A null thread leaves the earlier name and ID in place.
     */
    public void _setThread(Thread thread) {
        if (thread != null) {
            setThreadName(thread.getName());
            setThreadID(thread.getId());
        }
    }

    /**
     * The live throwable the data was built from; only the throwable constructor sets it, as there
     * is no setter.
     */
    private Throwable _instance;

    /**
     * The tree must exist before its ID can be hashed, so conversion comes first. The thread
     * recorded is the one running this constructor, which need not be the one that threw.
     * _instance must not be null, since conversion reads its class.
     */
    public ExceptionTrackData(Throwable _instance) {
        super(BatchJobType.EXCEPTION);
        this._instance = _instance;
        setException(build(_instance));
        _setThread(Thread.currentThread());
        setStacktraceID(Hash.getSHA256(getException().toStackTraceID()));

    }

    public Throwable _getInstance() {
        return _instance;
    }

}
