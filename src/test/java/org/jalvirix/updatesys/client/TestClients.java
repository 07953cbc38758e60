/*
 * Shared helpers for the update client tests. newRoot creates a temp folder, sets it as
 * application.root and writes a Setup that trusts the class's RSA key pair. client then builds an
 * UpdateClient from that Setup with HTTP, logging, path and URL parts, so newRoot has to come
 * first. zip builds archives in memory from name/content pairs, entries reads one back, and
 * snapshot maps a whole folder to text so two states compare with equals.
 */
package org.jalvirix.updatesys.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.fenreto.update.PathBuilderImpl;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;

/** Test helpers: an update client of the current application root, zips and folder snapshots. */
public class TestClients {
    /**
     * One 2048-bit RSA pair for the whole run, generated in the static block; tests sign with the
     * private half and newRoot trusts the public half.
     */
    public static final KeyPair KEYS;
    static {
        try {
            final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KEYS = g.generateKeyPair();
        } catch (Exception e) {
            // A checked exception cannot leave a static initializer, so it is wrapped in an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** a fresh application root, set as application.root, with the Setup of app "TestApp" trusting KEYS */
    public static File newRoot() throws IOException {
        final File root = Files.createTempDirectory("client-test").toFile();
        // A JVM-wide property; the tests clear it again in their tearDown.
        System.setProperty("application.root", root.getAbsolutePath());
        // client() opens the same cfg/updateclient/Setup path, so the values set here are the ones
        // it sees.
        final Setup setup = JsonConfig.create("cfg/updateclient/Setup", Setup.class);
        setup.setApplicationIdentifier("TestApp");
        setup.setPublicKey(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        return root;
    }

    /** a client as the current application root's cfg/updateclient/Setup.json gives it */
    public static UpdateClient client() throws Exception {
        return new UpdateClient(JsonConfig.create("cfg/updateclient/Setup", Setup.class), new ImplBuilder() {
            public HttpClientInterface createHTTPClient(final UpdateClient client) {
                return new HttpClientImpl(client.getLogger());
            }

            public LogInterface createLogger(final UpdateClient client) {
                return new LogSource("test");
            }

            public PathBuilder createPathbuilder(final UpdateClient client) {
                return new PathBuilderImpl(client);
            }

            public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
                return new UrlFactoryImpl(client);
            }
        });
    }

    /** a zip (jar=true: a jar) of name/content (String or byte[]) pairs; names ending "/" are folders */
    public static byte[] zip(boolean jar, Object... pairs) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ZipOutputStream zos = jar ? new JarOutputStream(bos) : new ZipOutputStream(bos);
        // pairs alternate name and content, so an odd count throws ArrayIndexOutOfBoundsException
        // when the last name is processed.
        for (int i = 0; i < pairs.length; i += 2) {
            zos.putNextEntry(new ZipEntry((String) pairs[i]));
            // null content gives an entry without data, used for folder entries such as "a/".
            if (pairs[i + 1] != null) {
                // Strings are written as UTF-8; any content that is neither byte[] nor String
                // fails the cast.
                zos.write(pairs[i + 1] instanceof byte[] ? (byte[]) pairs[i + 1] : ((String) pairs[i + 1]).getBytes("UTF-8"));
            }
            zos.closeEntry();
        }
        // close writes the central directory; the bytes taken before it would not form a complete
        // archive.
        zos.close();
        return bos.toByteArray();
    }

    /** entry name -> content ("/" for folders) of a zip */
    public static TreeMap<String, String> entries(File zip) throws IOException {
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        final ZipFile z = new ZipFile(zip);
        try {
            for (final ZipEntry e : java.util.Collections.list(z.entries())) {
                // Directories map to "/", which keeps a folder entry apart from a file; file
                // contents are read with UpdateClient.readEntry.
                ret.put(e.getName(), e.isDirectory() ? "/" : UpdateClient.readEntry(z.getInputStream(e)));
            }
        } finally {
            z.close();
        }
        return ret;
    }

    /** path -> content of every file below root outside tmp/, update/ and cfg/; jars by entries */
    public static TreeMap<String, String> snapshot(File root) throws IOException {
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        snapshot(root, "", ret);
        return ret;
    }

    private static void snapshot(File dir, String prefix, TreeMap<String, String> ret) throws IOException {
        // listFiles returns null for a folder that cannot be listed, which would throw here.
        for (final File f : dir.listFiles()) {
            final String rel = prefix + f.getName();
            // The comparison uses the relative path, so only the top-level tmp, update and cfg are
            // skipped; e.g. "lib/tmp" is compared as "lib/tmp" and kept.
            if (rel.equals("tmp") || rel.equals("update") || rel.equals("cfg")) {
                continue;
            }
            if (f.isDirectory()) {
                // Folders get a key ending in "/" with empty content, so a removed or added folder
                // changes the snapshot.
                ret.put(rel + "/", "");
                snapshot(f, rel + "/", ret);
            } else {
                // Jars are compared by their entries' text, not raw bytes, so a rewritten jar with
                // the same entries counts as equal.
                ret.put(rel, f.getName().endsWith(".jar") ? entries(f).toString() : IO.readFileToString(f));
            }
        }
    }
}
