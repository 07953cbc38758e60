// Stand-in for the maker's utility library: exception helpers.
package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IdentityHashMap;

public class Exceptions {
    public static String getStackTrace(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** The first throwable in t's cause chain (t included) that is a type, else null. */
    public static <T extends Throwable> T getInstanceof(Throwable t, final Class<T> type) {
        final IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        while (t != null && seen.put(t, Boolean.TRUE) == null) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
            t = t.getCause();
        }
        return null;
    }
}
