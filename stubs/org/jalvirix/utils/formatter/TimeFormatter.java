// Stand-in for the maker's utility library: human-readable durations.
package org.jalvirix.utils.formatter;

public class TimeFormatter {
    /** e.g. "1d 2h 3m 4s"; flags are reserved (callers pass 0). */
    public static String formatSeconds(long seconds, final int flags) {
        final StringBuilder sb = new StringBuilder();
        if (seconds < 0) {
            sb.append('-');
            seconds = -seconds;
        }
        final long d = seconds / 86400;
        final long h = seconds / 3600 % 24;
        final long m = seconds / 60 % 60;
        final long s = seconds % 60;
        if (d > 0) {
            sb.append(d).append("d ");
        }
        if (d > 0 || h > 0) {
            sb.append(h).append("h ");
        }
        if (d > 0 || h > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        return sb.append(s).append('s').toString();
    }

    /** Like formatSeconds, with the milliseconds when below a minute ("12.345s"). */
    public static String formatMilliSeconds(final long ms, final int flags) {
        if (Math.abs(ms) < 60000) {
            return (ms < 0 ? "-" : "") + Math.abs(ms) / 1000 + "." + String.format("%03d", Math.abs(ms) % 1000) + "s";
        }
        return formatSeconds(ms / 1000, flags);
    }
}
