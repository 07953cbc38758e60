/*
 * Checks JarDeltaMerge, which combines a local jar with a diff archive into a result file, doing
 * its file access through an UpdateClient. Entries of the diff replace or add local entries, its
 * .removed entries carry a JSON path and mode that drop local entries, and its manifest, if
 * present, replaces the local one. The tests cover a full merge, a diff without manifest, a local
 * entry whose sizes and CRC sit in the local header, and a failing write that has to leave the
 * diff in place.
 */
package org.jalvirix.updatesys.client.jardelta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class JarDeltaMergeTest {

    @AfterEach
    public void tearDown() {
        System.clearProperty("application.root");
    }

    /**
     * JSON body of a .removed entry, e.g. removed("b/", "DIRECTORY") gives
     * {"path":"b/","mode":"DIRECTORY"}.
     */
    private static String removed(String path, String mode) {
        return "{\"path\":\"" + path + "\",\"mode\":\"" + mode + "\"}";
    }

    @Test
    public void mergesNewChangedAndRemovedEntriesWithTheDiffManifest() throws Exception {
        final File root = TestClients.newRoot();
        final UpdateClient client = TestClients.client();
        final File local = new File(root, "lib/app.jar");
        final File diff = new File(root, "tmp/app.jar.diff");
        final File result = new File(root, "tmp/app.jar.new");
        // Local jar at version 1 with folder entries a/ and b/ (null content) and nested files
        // under c/x/.
        IO.writeToFile(local, TestClients.zip(true, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nVersion: 1\r\n\r\n", //
                "a/", null, "a/keep.class", "keep", "a/change.class", "old", "b/", null, "b/stays.class", "stays", //
                "c/x/1.class", "1", "c/x/2.class", "2", "c/y.class", "y", "top.txt", "top"));
        // The diff changes a/change.class, adds a/new.class and removes top.txt, the b/ folder
        // entry and everything under c/x/; the .removed entries themselves are not expected in the
        // result.
        IO.writeToFile(diff, TestClients.zip(true, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nVersion: 2\r\n\r\n", //
                "a/change.class", "new", "a/new.class", "added", //
                "top.txt.removed", removed("top.txt", "FILE"), //
                "b/.removed", removed("b/", "DIRECTORY"), //
                "c/x/.removed", removed("c/x/", "RECURSIVE")));

        // Reads the diff and the local jar and writes the result; after success the diff file is
        // deleted.
        new JarDeltaMerge(diff, local, result).mergeJarDelta(client);

        final TreeMap<String, String> expected = new TreeMap<String, String>();
        expected.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nVersion: 2\r\n\r\n");
        expected.put("a/", "/");
        expected.put("a/keep.class", "keep");
        expected.put("a/change.class", "new");
        expected.put("a/new.class", "added");
        // DIRECTORY drops only the folder entry itself, RECURSIVE everything below the prefix
        expected.put("b/stays.class", "stays");
        // c/y.class stays because RECURSIVE on c/x/ only drops names that start with that prefix.
        expected.put("c/y.class", "y");
        assertEquals(expected, TestClients.entries(result));
        assertFalse(diff.exists(), "the merged diff is deleted");
    }

    @Test
    public void keepsTheLocalManifestWhenTheDiffHasNone() throws Exception {
        final File root = TestClients.newRoot();
        final UpdateClient client = TestClients.client();
        final File local = new File(root, "l.jar");
        final File diff = new File(root, "d.jar");
        final File result = new File(root, "r.jar");
        IO.writeToFile(local, TestClients.zip(true, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n", "x.class", "x"));
        // A plain zip without META-INF/MANIFEST.MF, so the local manifest has to be carried into
        // the result.
        IO.writeToFile(diff, TestClients.zip(false, "y.class", "y"));
        new JarDeltaMerge(diff, local, result).mergeJarDelta(client);
        // The TreeMap orders the keys, giving this exact string: manifest, then x.class, then
        // y.class.
        assertEquals("{META-INF/MANIFEST.MF=Manifest-Version: 1.0\r\n\r\n, x.class=x, y.class=y}", TestClients.entries(result).toString());
    }

    @Test
    public void recompressesADeflatedEntryWhoseSizesStandInItsLocalHeader() throws Exception {
        final File root = TestClients.newRoot();
        final File local = new File(root, "l.jar");
        final File diff = new File(root, "d.jar");
        final File result = new File(root, "r.jar");
        // as another tool writes it: deflated without compression, sizes and CRC before the data
        final byte[] data = new byte[1000];
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // nowrap=true gives raw deflate data without a zlib header, the form a zip entry stores.
        final DeflaterOutputStream dos = new DeflaterOutputStream(deflated, new Deflater(Deflater.NO_COMPRESSION, true));
        dos.write(data);
        dos.close();
        final CRC32 crc = new CRC32();
        crc.update(data);
        final ZipEntry entry = new ZipEntry("x.class");
        // With size, compressed size and CRC set before putNextEntry they go into the local
        // header, and closeEntry checks them against the written data.
        entry.setSize(data.length);
        entry.setCompressedSize(deflated.size());
        entry.setCrc(crc.getValue());
        final ByteArrayOutputStream jar = new ByteArrayOutputStream();
        final ZipOutputStream zos = new ZipOutputStream(jar);
        // Same level as the deflater that measured the compressed size, so the written data
        // matches the preset size.
        zos.setLevel(Deflater.NO_COMPRESSION);
        zos.putNextEntry(entry);
        zos.write(data);
        zos.close();
        IO.writeToFile(local, jar.toByteArray());
        IO.writeToFile(diff, TestClients.zip(false, "y.class", "y"));
        new JarDeltaMerge(diff, local, result).mergeJarDelta(TestClients.client());
        // The merged entry has to come out as the same 1000 bytes; as UTF-8 text they are 1000 NUL
        // characters.
        assertEquals("{x.class=" + new String(data, "UTF-8") + ", y.class=y}", TestClients.entries(result).toString());
    }

    @Test
    public void aResultThatCannotBeWrittenFailsTheMergeAndKeepsTheDiff() throws Exception {
        final File root = TestClients.newRoot();
        final UpdateClient plain = TestClients.client();
        // a full disk: the result's bytes can't be written
        final UpdateClient client = new UpdateClient(plain.getSetup(), plain.getBuilder()) {
            private final FileAccessHandler fileSystem = new DefaultFileAccessHandler() {
                @Override
                public FileOutputStream openFileOutputStream(final File f, final boolean append) throws IOException {
                    return new FileOutputStream(f, append) {
                        @Override
                        public void write(final byte[] b, final int off, final int len) throws IOException {
                            throw new IOException("No space left on device");
                        }
                    };
                }
            };

            @Override
            public FileAccessHandler getFileSystem() {
                return fileSystem;
            }
        };
        final File local = new File(root, "l.jar");
        final File diff = new File(root, "d.jar");
        IO.writeToFile(local, TestClients.zip(false, "x.class", "x"));
        IO.writeToFile(diff, TestClients.zip(false, "y.class", "y"));
        assertThrows(IOException.class, () -> new JarDeltaMerge(diff, local, new File(root, "r.jar")).mergeJarDelta(client));
        // The diff is deleted only after a successful merge, so after this failure it is still
        // there for another attempt.
        assertTrue(diff.exists());
    }
}
