// Stand-in for the maker's utility library: operating system facts.
package org.jalvirix.utils.os;

import java.io.File;

public class CrossSystem {
    public static enum OSFamily {
        BSD,
        LINUX,
        MAC,
        OS2,
        OTHERS,
        WINDOWS
    }

    public static enum OperatingSystem {
        BSD,
        LINUX,
        MAC,
        OS2,
        OTHERS,
        WINDOWS
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    /** <java.home>/bin/java(w.exe) when it exists, else the bare name for the PATH. */
    public static String getJavaBinary() {
        final String name = isWindows() ? "javaw.exe" : "java";
        final File f = new File(new File(System.getProperty("java.home"), "bin"), name);
        return f.isFile() ? f.getAbsolutePath() : name;
    }
}
