// Stand-in for the maker's utility library: running Java version as a comparable long.
package org.jalvirix.utils;

public class JVMVersion {
    /**
     * ((10 + major) * 1000 + minor) * 1000 + update, so 1.7.0_80 = 17000080, 1.8.0_301 =
     * 18000301, 11.0.12 = 21000012, 17.0.2 = 27000002: every newer version is larger.
     */
    public static long get() {
        return parse(System.getProperty("java.version"));
    }

    private static long parse(final String version) {
        final String[] parts = version.split("[^0-9]+");
        final long[] n = new long[4];
        int j = 0;
        for (int i = 0; i < parts.length && j < n.length; i++) {
            if (parts[i].length() > 0) {
                n[j++] = Long.parseLong(parts[i]);
            }
        }
        long major;
        long minor;
        long update;
        if (n[0] == 1) {
            // 1.x.y_z
            major = n[1];
            minor = n[2];
            update = n[3];
        } else {
            // x.y.z
            major = n[0];
            minor = n[1];
            update = n[2];
        }
        return ((10 + major) * 1000 + Math.min(minor, 999)) * 1000 + Math.min(update, 999);
    }
}
