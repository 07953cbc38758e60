// Stand-in for the maker's utility library: human-readable byte counts.
package org.jalvirix.utils.formatter;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB" };

    public static String formatBytes(final long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double v = bytes;
        int unit = 0;
        while (v >= 1024 && unit < UNITS.length - 1) {
            v /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", v, UNITS[unit]);
    }
}
