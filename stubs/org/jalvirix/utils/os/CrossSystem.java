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
        BSD(OSFamily.BSD),
        LINUX(OSFamily.LINUX),
        MAC(OSFamily.MAC),
        OS2(OSFamily.OS2),
        OTHERS(OSFamily.OTHERS),
        WINDOWS(OSFamily.WINDOWS);

        private final OSFamily family;

        private OperatingSystem(final OSFamily family) {
            this.family = family;
        }

        public OSFamily getFamily() {
            return family;
        }
    }

    public static OperatingSystem getOS() {
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("windows")) {
            return OperatingSystem.WINDOWS;
        } else if (os.contains("mac") || os.contains("darwin")) {
            return OperatingSystem.MAC;
        } else if (os.contains("linux")) {
            return OperatingSystem.LINUX;
        } else if (os.contains("bsd")) {
            return OperatingSystem.BSD;
        } else if (os.contains("os/2")) {
            return OperatingSystem.OS2;
        }
        return OperatingSystem.OTHERS;
    }

    public static OSFamily getOSFamily() {
        return getOS().getFamily();
    }

    public static boolean isWindows() {
        return getOS() == OperatingSystem.WINDOWS;
    }

    /** <java.home>/bin/java(w.exe) when it exists, else the bare name for the PATH. */
    public static String getJavaBinary() {
        final String name = isWindows() ? "javaw.exe" : "java";
        final File f = new File(new File(System.getProperty("java.home"), "bin"), name);
        return f.isFile() ? f.getAbsolutePath() : name;
    }
}
