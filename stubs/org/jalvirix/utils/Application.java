// Stand-in for the maker's utility library: application root, resources, jar facts and stream copies.
package org.jalvirix.utils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jalvirix.utils.logging2.LogInterface;

public class Application {
    /** System property that fixes the application root (tests point it at a temp folder). */
    public static final String ROOT_PROPERTY = "application.root";

    /** An OutputStream in front of a System stream that is also copied into files. */
    public static class PauseableOutputStream extends OutputStream {
        private final OutputStream       original;
        private final List<OutputStream> copies = new ArrayList<OutputStream>();

        PauseableOutputStream(final OutputStream original) {
            this.original = original;
        }

        synchronized void addCopy(final OutputStream os) {
            copies.add(os);
        }

        @Override
        public synchronized void write(final int b) throws IOException {
            original.write(b);
            for (final OutputStream os : copies) {
                os.write(b);
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            original.write(b, off, len);
            for (final OutputStream os : copies) {
                os.write(b, off, len);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            original.flush();
            for (final OutputStream os : copies) {
                os.flush();
            }
        }
    }

    public static final PauseableOutputStream ERR_OUT = new PauseableOutputStream(System.err);
    public static final PauseableOutputStream STD_OUT = new PauseableOutputStream(System.out);

    /** The per-user folder name (e.g. ".jd_home") is not used: home is the application root here. */
    public static void setApplication(final String appFolderName) {
    }

    /**
     * Root = system property application.root, else the folder of the jar holding this class,
     * else user.dir. Not cached, so tests can switch it.
     */
    public static File getRootFile() {
        final String prop = System.getProperty(ROOT_PROPERTY);
        if (prop != null && prop.length() > 0) {
            return new File(prop).getAbsoluteFile();
        }
        final File jar = getJarFile(Application.class);
        if (jar != null && jar.getParentFile() != null) {
            return jar.getParentFile().getAbsoluteFile();
        }
        return new File(System.getProperty("user.dir")).getAbsoluteFile();
    }

    public static String getRoot(final Class<?> rootOf) {
        return getRootFile().getAbsolutePath();
    }

    public static String getHome() {
        return getRoot(null);
    }

    public static File getResource(final String relPath) {
        return new File(getRootFile(), relPath);
    }

    public static File getTemp() {
        return getResource("tmp");
    }

    public static File getTempResource(final String relPath) {
        return new File(getTemp(), relPath);
    }

    /**
     * URL of a resource: the file under the root when it exists and fileFirst is set, else the
     * class path entry (also tried without a leading "resources/", the folder the jar's resources
     * come from); null when none exists.
     */
    public static URL getRessourceURL(final String relPath, final boolean fileFirst) {
        final File file = getResource(relPath);
        if (fileFirst && file.exists()) {
            return toURL(file);
        }
        URL url = Application.class.getClassLoader().getResource(relPath);
        if (url == null && relPath.startsWith("resources/")) {
            url = Application.class.getClassLoader().getResource(relPath.substring("resources/".length()));
        }
        if (url != null) {
            return url;
        }
        return file.exists() ? toURL(file) : null;
    }

    private static URL toURL(final File file) {
        try {
            return file.toURI().toURL();
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    /** The jar file a class was loaded from, null when it came from a folder. */
    private static File getJarFile(final Class<?> c) {
        try {
            final CodeSource cs = (c == null ? Application.class : c).getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) {
                return null;
            }
            final File f = new File(cs.getLocation().toURI());
            return f.isFile() && f.getName().toLowerCase().endsWith(".jar") ? f : null;
        } catch (final Exception e) {
            return null;
        }
    }

    /** True when the class (null = this application) runs from a jar. */
    public static boolean isJared(final Class<?> c) {
        return getJarFile(c) != null;
    }

    /** Name of the jar the class (null = this application) runs from, null when not jared. */
    public static String getJarName(final Class<?> c) {
        final File jar = getJarFile(c);
        return jar == null ? null : jar.getName();
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /** Same encoding as JVMVersion.get(): Java 7 = 17000000. */
    public static long getJavaVersion() {
        return JVMVersion.get();
    }

    /** Tees the stream (ERR_OUT or STD_OUT) into the file and installs it as the System stream. */
    public static void addStreamCopy(final File file, final PauseableOutputStream stream) {
        try {
            final File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            stream.addCopy(new FileOutputStream(file, true));
            if (stream == ERR_OUT && !(System.err instanceof ThisPrintStream)) {
                System.setErr(new ThisPrintStream(ERR_OUT));
            } else if (stream == STD_OUT && !(System.out instanceof ThisPrintStream)) {
                System.setOut(new ThisPrintStream(STD_OUT));
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private static class ThisPrintStream extends PrintStream {
        ThisPrintStream(final OutputStream os) {
            super(os, true);
        }
    }

    public static void printSystemProperties(final LogInterface logger) {
        printSystemProperties(logger, new ArrayList<String>());
    }

    /**
     * Logs the system properties and the environment (as env_NAME); values of the listed names
     * are masked.
     */
    public static void printSystemProperties(final LogInterface logger, final List<String> masked) {
        final TreeMap<String, String> all = new TreeMap<String, String>();
        for (final String key : System.getProperties().stringPropertyNames()) {
            all.put(key, System.getProperty(key));
        }
        for (final Map.Entry<String, String> e : System.getenv().entrySet()) {
            all.put("env_" + e.getKey(), e.getValue());
        }
        final StringBuilder sb = new StringBuilder("System Properties:");
        for (final Map.Entry<String, String> e : all.entrySet()) {
            sb.append("\r\n").append(e.getKey()).append('=').append(masked.contains(e.getKey()) ? "****" : e.getValue());
        }
        logger.info(sb.toString());
    }
}
