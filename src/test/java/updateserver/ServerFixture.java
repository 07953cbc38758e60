package updateserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.utils.IO;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Test fixture: a temp folder with a data folder holding revisions 1 and 2 of {@link #APP_ID}, the stand-in
 * server running on it on a free port, and an application folder holding revision 1's files with its
 * cfg/updateclient/Setup.json pointing at the server. System property application.root = the app folder
 * until {@link #close()}.
 */
public class ServerFixture implements AutoCloseable {
    public static final String APP_ID = "FixtureApp";

    public final File          root;
    public final File          dataDir;
    public final File          appDir;
    public final UpdateServer  server;
    private final String       oldRoot = System.getProperty("application.root");

    public ServerFixture() throws Exception {
        root = File.createTempFile("serverfixture", "");
        root.delete();
        dataDir = new File(root, "data");
        appDir = new File(root, "app");
        // revision 1 -> 2: a changed file, a jar changed in parts, removed file and folder, new file,
        // a server option and an extension
        final File r1 = revision(1);
        IO.writeStringToFile(new File(r1, "readme.txt"), "revision 1");
        IO.writeStringToFile(new File(r1, "old.txt"), "gone in 2");
        IO.writeStringToFile(new File(r1, "olddir/x.txt"), "x");
        jar(new File(r1, "lib/app.jar"), "app/Main.class", "main-1", "app/Old.class", "old");
        final File r2 = revision(2);
        IO.writeStringToFile(new File(r2, "readme.txt"), "revision 2");
        IO.writeStringToFile(new File(r2, "new.txt"), "new in 2");
        IO.writeStringToFile(new File(r2, "settings.serverOptions"), "{\"maxConnections\":4}");
        IO.writeStringToFile(new File(r2, "extensions/ext1/ext.txt"), "extension 1");
        jar(new File(r2, "lib/app.jar"), "app/Main.class", "main-2", "app/New.class", "new");
        server = new UpdateServer(dataDir, 0);
        server.start();
        for (final Map.Entry<String, File> e : clientFiles(r1).entrySet()) {
            IO.writeToFile(new File(appDir, e.getKey()), IO.readFile(e.getValue()));
        }
        writeSetup(appDir, APP_ID, server.getBaseURL(), server.getPublicKeyBase64());
        System.setProperty("application.root", appDir.getAbsolutePath());
    }

    /** data/APP_ID/rev */
    public File revision(final int rev) {
        return new File(new File(dataDir, APP_ID), String.valueOf(rev));
    }

    /** writes appDir/cfg/updateclient/Setup.json */
    public static void writeSetup(final File appDir, final String appId, final String serverURL, final String publicKey) throws IOException {
        final Map<String, String> setup = new LinkedHashMap<String, String>();
        setup.put("applicationIdentifier", appId);
        setup.put("serverURL", serverURL);
        setup.put("publicKey", publicKey);
        final File f = new File(appDir, "cfg/updateclient/Setup.json");
        f.getParentFile().mkdirs();
        new ObjectMapper().writeValue(f, setup);
    }

    /**
     * Paths where the app folder differs from revision rev as a client holds it (no server options, no
     * extensions): missing or other content, or a file of another revision still there. Jars are compared by
     * their entries. Empty when the app folder is at that revision.
     */
    public List<String> differences(final int rev) throws IOException {
        final List<String> ret = new ArrayList<String>();
        final TreeMap<String, File> want = clientFiles(revision(rev));
        final TreeSet<String> all = new TreeSet<String>(want.keySet());
        for (final String n : new File(dataDir, APP_ID).list()) {
            if (n.matches("\\d+")) {
                all.addAll(clientFiles(revision(Integer.parseInt(n))).keySet());
            }
        }
        for (final String rel : all) {
            final File have = new File(appDir, rel);
            final File w = want.get(rel);
            if (w == null ? have.exists() : !have.isFile() || !content(have).equals(content(w))) {
                ret.add(rel);
            }
        }
        return ret;
    }

    public void close() throws Exception {
        server.stop();
        if (oldRoot == null) {
            System.clearProperty("application.root");
        } else {
            System.setProperty("application.root", oldRoot);
        }
        delete(root);
    }

    private static TreeMap<String, File> clientFiles(final File revDir) {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        for (final Map.Entry<String, File> e : PackageBuilder.collect(revDir, new TreeSet<String>()).entrySet()) {
            if (e.getValue().isFile() && !e.getKey().endsWith(PackageBuilder.SERVER_OPTIONS)) {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    private static Object content(final File f) throws IOException {
        return f.getName().endsWith(".jar") ? TestClients.entries(f) : IO.readFileToString(f);
    }

    /** a jar with a manifest and the given name/content pairs */
    public static void jar(final File f, final String... entries) throws IOException {
        final Object[] pairs = new Object[entries.length + 2];
        pairs[0] = "META-INF/MANIFEST.MF";
        pairs[1] = "Manifest-Version: 1.0\r\n";
        System.arraycopy(entries, 0, pairs, 2, entries.length);
        IO.writeToFile(f, TestClients.zip(true, pairs));
    }

    public static void delete(final File f) {
        final File[] files = f.listFiles();
        for (final File c : files == null ? new File[0] : files) {
            delete(c);
        }
        f.delete();
    }
}
