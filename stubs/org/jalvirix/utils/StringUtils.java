// Stand-in for the maker's utility library: null-safe string helpers.
package org.jalvirix.utils;

public class StringUtils {
    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** null, "" and whitespace-only count as empty. */
    public static boolean isEmpty(final String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static boolean startsWithCaseInsensitive(final String s, final String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Appends filler until s is at least length chars long; never truncates. */
    public static String fillPost(final String s, final String filler, final int length) {
        final StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length && filler.length() > 0) {
            sb.append(filler);
        }
        return sb.toString();
    }

    /** Prepends filler until s is at least length chars long; never truncates. */
    public static String fillPre(final String s, final String filler, final int length) {
        final StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length && filler.length() > 0) {
            sb.insert(0, filler);
        }
        return sb.toString();
    }
}
