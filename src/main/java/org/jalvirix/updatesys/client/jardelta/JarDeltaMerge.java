/*
 * Builds a new jar from a local jar and a diff jar: entries in the diff jar replace or add to the
 * local ones, and the diff's .removed marker entries drop local ones. mergeJarDelta writes one
 * manifest first, the diff's or else the local one. It then runs copyJarEntries over the diff jar,
 * which copies its entries and records their names and its removal markers in the sets and list. A
 * second run over the local jar skips every name found there. The recorded state is cleared when
 * mergeJarDelta ends, whether it succeeds or fails, and the diff jar is deleted after a successful
 * write.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.LogAndIgnoreException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.utils.ByteArrayWrapper;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * 
 * this class merges a diff jar with a local jar to create the result jar
 * 
 */
public class JarDeltaMerge {

    /**
     * Compared by identity (==) with the file passed to copyJarEntries and writeManifest to tell
     * the diff run from the local one, so callers must pass this very File object.
     */
    final private File                    diffFile;               // the diff jar

    final private File                    localFile;                // the existing local jar

    final private File                    resultFile;               // the file with the merged result

    /**
     * Copy buffer shared by copyJarEntries and writeManifest, so one instance must not run two
     * merges at once.
     */
    private final byte[]                  buffer   = new byte[32767];

    /**
     * The constructor sets it to 1 MiB. When it is positive, mergeJarDelta wraps the output in a
     * BufferedOutputStream of this size; otherwise the output is unbuffered.
     */
    private int                           outputBufferSize;    // size of outputBuffer. 

    final private HashSet<ByteArrayWrapper>        removeFile;       // paths of files marked as removed in the diffFile

    /**
     * Exact directory names the diff marks as removed; they are checked only against local
     * directory entries.
     */
    final private HashSet<ByteArrayWrapper>        removeDirectory;

    /**
     * Name prefixes removed recursively, kept as raw bytes for prefix matching: any local entry,
     * file or directory, whose UTF-8 name starts with one of them is dropped.
     */
    final private List<byte[]>            removeRecursive;

    /**
     * Names of file entries copied from the diff jar; the local run skips a file with the same
     * name, so the diff version is the one kept.
     */
    final private HashSet<ByteArrayWrapper>        modifiedFiles;

    /**
     * Directory entries copied from the diff jar, skipped in the local run in the same way.
     */
    final private HashSet<ByteArrayWrapper>        modifiedFolders;

    private boolean                       logUpdates;

    /**
     * May be null. It is told the name of every entry read from the diff jar, including removal
     * markers, and the manifest name when the manifest comes from the diff.
     */
    private final UpdateNotifyInterface   callback;

    /**
     * Entry names are turned into bytes with this charset in both runs, which set lookups and
     * prefix matching depend on.
     */
    private final Charset                 UTF8     = Charset.forName("UTF-8");

    public JarDeltaMerge(File diffFile, File localFile, File resultFile) {
        this(diffFile, localFile, resultFile, null);
    }

    public JarDeltaMerge(File diffFile, File localFile, File resultFile, UpdateNotifyInterface callback) {
        this.outputBufferSize = 1024 * 1024;
        this.removeFile = new HashSet<ByteArrayWrapper>();
        this.removeDirectory = new HashSet<ByteArrayWrapper>();
        this.removeRecursive = new ArrayList<byte[]>();
        this.modifiedFiles = new HashSet<ByteArrayWrapper>();
        this.modifiedFolders = new HashSet<ByteArrayWrapper>();
        this.diffFile = diffFile;
        this.localFile = localFile;
        this.resultFile = resultFile;
        this.callback = callback;

    }

    /**
     * True only when start is a non-empty byte prefix of str. For example, the bytes of "lib/"
     * match "lib/a.class", while an empty start returns false, so an empty recursive marker
     * removes nothing.
     */
    public static final boolean startsWith(byte[] str, byte[] start) {
        if (start.length == 0 || start.length > str.length) return false;
        for (int i = 0; i < start.length; i++) {
            if (str[i] != start[i]) return false;
        }
        return true;
    }

    /**
     * this method merges the jar files. At this point, I ignore the entry infos (e.g. start pos etc) from the diff jar
     * 
     * @param updateClient
     * @param sourceFile
     * @param dest
     * @param sourceIsDiff
     * @return number of copied files
     * @throws IOException
     */
    public int copyJarEntries(final UpdateClient updateClient, final File sourceFile, final JarOutputStream dest, final boolean sourceIsDiff) throws IOException {
        final LogInterface logger = updateClient.getLogger();
        ZipEntry sourceEntry;

        int ret = 0;
        final FileAccessHandler fileSystem = updateClient.getFileSystem();

        // The jar is read in order with ZipInputStream, so sizes and CRC can read as -1 when the
        // local header leaves them out.
        final FileInputStream fis = fileSystem.openFileInputStream(sourceFile);
        final ZipInputStream zis = new ZipInputStream(fis);

        try {
            entries: while ((sourceEntry = zis.getNextEntry()) != null) {
                final String path = sourceEntry.getName();
                // Identity check: only entries read from the diff jar reach the callback, and this
                // happens before any of them is skipped.
                if (diffFile == sourceFile && callback != null) {
                    callback.onUpdatedJarDiff(path);
                }
                if (path.endsWith(".removed")) {
                    // marks a removed file.
                    final InputStream is = new FilterInputStream(zis) {

                        @Override
                        public void close() throws IOException {
                        }

                    };
                    RemovedJarFile removed;
                    try {
                        removed = RemovedJarFile.readZipEntry(is);
                    } finally {
                        is.close();
                    }

                    // Only markers from the diff register removals. Markers found in the local jar
                    // are read and skipped, and a marker is never copied to the result.
                    if (sourceIsDiff) {
                        final byte[] pathBytes = removed.getPath().getBytes(UTF8);
                        // Built the same way as pathwrapper below, from the UTF-8 bytes and the
                        // String hash, so lookups in the local run can match it.
                        final ByteArrayWrapper removedPath = new ByteArrayWrapper(pathBytes, 0, pathBytes.length, false,removed.getPath().hashCode());
                        switch (removed.getMode()) {
                            case FILE:
                                removeFile.add(removedPath);
                                break;
                            case DIRECTORY:
                                removeDirectory.add(removedPath);
                                break;
                            case RECURSIVE:
                                removeRecursive.add(pathBytes);
                                break;
                            default:
                                // Any other mode stops the whole merge with an IOException.
                                throw new IOException("Unsupported Mode:" + removed.getMode() + "|Path:" + path);

                        }
                    }
                    continue;
                }
                // writeManifest has already written the manifest before both runs. Copying it
                // again would add a duplicate name, which JarOutputStream rejects.
                if ("META-INF/MANIFEST.MF".equals(path)) {
                    // just ignore. It is either not modified, or used from the diff file.
                    continue;
                }
                final byte[] pathBytes = path.getBytes(UTF8);
                final ByteArrayWrapper pathwrapper = new ByteArrayWrapper(pathBytes, 0, pathBytes.length, false,path.hashCode());
                // Diff run: the name is recorded so the local run skips it, and the diff entry
                // itself is copied below.
                if (sourceIsDiff) {
                    if (sourceEntry.isDirectory()) {
                        modifiedFolders.add(pathwrapper);
                    } else {
                        modifiedFiles.add(pathwrapper);
                    }

                } else {

                    // Local run. For example, if the diff jar held "a/B.class", the local
                    // "a/B.class" is in modifiedFiles and skipped. A name in removeFile is skipped
                    // the same way.
                    if (sourceEntry.isDirectory()) {
                        if (removeDirectory.contains(pathwrapper) || modifiedFolders.contains(pathwrapper)) {
                            continue;
                        }
                    } else {
                        if (removeFile.contains(pathwrapper) || modifiedFiles.contains(pathwrapper)) {
                            continue;
                        }
                    }
                   
                    for (final byte[] r : removeRecursive) {
                        if (JarDeltaMerge.startsWith(pathBytes, r)) {
                            // The labeled continue moves on to the next zip entry; a plain
                            // continue would only advance this for loop.
                            continue entries;
                        }

                    }
                }

                /*
                 * Die Datei kopieren, wenn diese nicht bereits im differentiellen Update
                 * enthalten ist.
                 */
                if (isLogUpdates()) {
                    if (diffFile == sourceFile) {
                        logger.info("update:" + sourceEntry.getName() + "|size:" + sourceEntry.getSize() + "|method:" + sourceEntry.getMethod());

                    } else {
                        logger.info("copy:" + sourceEntry.getName() + "|size:" + sourceEntry.getSize() + "|method:" + sourceEntry.getMethod());

                    }
                }

                // Only name, time and extra data are taken over; method, sizes and CRC are set
                // below for each entry.
                final JarEntry destEntry = new JarEntry(sourceEntry.getName());
                destEntry.setTime(sourceEntry.getTime());
                destEntry.setExtra(sourceEntry.getExtra());

                // Directory entries carry no data and are not counted in the result.
                if (sourceEntry.isDirectory()) {
                    dest.putNextEntry(destEntry);
                } else {
                    switch (sourceEntry.getMethod()) {
                        // JarOutputStream needs size, compressed size and CRC of a STORED entry
                        // before putNextEntry, because it writes them into the local header.
                        case ZipEntry.STORED:
                            destEntry.setMethod(ZipEntry.STORED);
                            destEntry.setSize(sourceEntry.getSize());
                            destEntry.setCompressedSize(sourceEntry.getCompressedSize());
                            long crc32 = sourceEntry.getCrc();
                            if (crc32 == -1) {
                                // load CRC32

                                logger.warning("Warning! Calculate CRC32 for '" + sourceEntry.getName() + "' in '" + sourceFile.getPath() + "'");
                                final InputStream  is = new FilterInputStream(zis) {

                                    @Override
                                    public void close() throws IOException {
                                    }

                                };
                                try {
                                    final CheckedInputStream cis = new CheckedInputStream(is, new CRC32());
                                    while (cis.read(buffer) >= 0) {
                                    }
                                    crc32 = cis.getChecksum().getValue();
                                    cis.close();
                                } finally {
                                    is.close();
                                }
                            }
                            destEntry.setCrc(crc32);
                            break;
                        default:
                            // stored as deflated
                            if (sourceEntry.getSize() >= 0) {
                                destEntry.setSize(sourceEntry.getSize());
                            }
                            // The compressed size is left unset: recompressing may give another
                            // size than the source's, and the deflater records the real one.
                            if (sourceEntry.getCrc() != -1) {
                                destEntry.setCrc(sourceEntry.getCrc());
                            }

                            // Every method other than STORED is written as DEFLATED, so the
                            // inflated bytes that ZipInputStream returns are compressed again.
                            destEntry.setMethod(ZipEntry.DEFLATED);
                    }

                    dest.putNextEntry(destEntry);

                    final InputStream is = new FilterInputStream(zis) {

                        @Override
                        public void close() throws IOException {
                        }

                    };
                    try {
                        int len = -1;
                        // zis returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((len = is.read(buffer)) != -1) {
                            if (len > 0) {
                                dest.write(buffer, 0, len);
                            }
                        }
                    } finally {
                        is.close();
                    }

                    // Only file entries add to the returned count.
                    ret++;
                }
                // Also closes directory entries opened above.
                dest.closeEntry();
            }
        } finally {

            // closing the zip stream also ends its inflater and closes fis
            zis.close();

        }
        return ret;
    }

    public boolean isLogUpdates() {
        return logUpdates;
    }

    public void setLogUpdates(boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * führt die merge operation durch.
     * 
     * @param updateClient
     * 
     * @throws IOException
     * @throws InterruptedException
     */
    public void mergeJarDelta(UpdateClient updateClient) throws IOException, InterruptedException {
        final LogInterface logger = updateClient.getLogger();
        logger.info("Merge Jar " + localFile + " + " + diffFile + " = " + resultFile);
        FileOutputStream stream = null;
        JarOutputStream zipDestination = null;
        final FileAccessHandler fileSystem = updateClient.getFileSystem();
        try {

            // The result is always built from scratch, in a parent folder created if it is
            // missing.
            fileSystem.deleteFileIfExists(resultFile);
            fileSystem.mkdirs(resultFile.getParentFile());
            stream = fileSystem.openFileOutputStream(resultFile, false);
            final int bufferSize = getOutputBufferSize();
            if (bufferSize > 0) {
                zipDestination = new JarOutputStream(new BufferedOutputStream(stream, bufferSize));
            } else {
                zipDestination = new JarOutputStream(stream);
            }

            // The manifest goes first, because JarInputStream looks for it only among the first
            // entries of a jar.
            if (!writeManifest(logger, zipDestination, diffFile)) {
                // no manifest in diff file. Write local file manifeset
                writeManifest(logger, zipDestination, localFile);
            }
            // Order matters: the diff run fills the sets that the local run checks. In the other
            // order nothing would be skipped, and duplicate names would make JarOutputStream
            // throw.
            int files = copyJarEntries(updateClient, diffFile, zipDestination, true);
            logger.info("Merge Jar:apply delta: " + files);
            files = copyJarEntries(updateClient, localFile, zipDestination, false);
            logger.info("Merge Jar:copy rest: " + files);
            // The central directory is written here, so a failed write fails the merge before the
            // diff jar is deleted.
            zipDestination.close();

            try {
                // Deleting the diff jar is best effort: a failure is logged and the merge still
                // succeeds.
                fileSystem.deleteFileIfExists(diffFile);
            } catch (ExtIOException e) {
                LogAndIgnoreException.logTo(e, logger);
            }
            logger.info("Merge Jar delete ok");

        } finally {
            try {
                // Cleared in finally, so a later merge on the same instance starts from empty sets
                // even after a failure.
                modifiedFiles.clear();
                modifiedFolders.clear();
                removeDirectory.clear();
                removeFile.clear();
                removeRecursive.clear();

            } catch (Throwable t) {
            }

            try {
                if (zipDestination != null) {
                    // After a failure the jar stream is closed here, which closes the stream
                    // below it. The second close is only a fallback for when this close failed or
                    // the jar stream was never created.
                    zipDestination.close();
                    logger.info("close(1)JarOutputStream:" + resultFile);
                }
            } catch (IOException e2) {
            }
            try {
                if (stream != null) {
                    stream.close();
                    logger.info("close(2)FileOutputStream:" + resultFile);
                }
            } catch (IOException e2) {
            }

        }
    }

    /**
     * Zero or less turns off the extra BufferedOutputStream; the value is read when mergeJarDelta
     * opens the output.
     */
    public void setOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }

    /**
     * Schreibt das Manifest aus dem quelljar.
     * 
     * @param logger
     * @param dest
     * @param sourceJar
     * @return true if a manifest was written
     * @throws IOException
     */
    private boolean writeManifest(LogInterface logger, JarOutputStream dest, File sourceJar) throws IOException {

        // A ZipFile allows fetching the manifest by name without reading the jar in order. The
        // method returns false when the jar has none, and mergeJarDelta then tries the local jar.
        ZipFile source = new ZipFile(sourceJar);
        try {
            ZipEntry sourceEntry = source.getEntry("META-INF/MANIFEST.MF");
            if (sourceEntry == null) return false;
            // Identity check: the callback hears of the manifest only when it comes from the diff
            // jar.
            if (diffFile == sourceJar) {
                logger.info("Update Manifest: " + sourceJar);
                if (callback != null) {
                    callback.onUpdatedJarDiff("META-INF/MANIFEST.MF");
                }

            }

            InputStream input = source.getInputStream(sourceEntry);

            try {
                ZipEntry destEntry = new ZipEntry(sourceEntry.getName());
                destEntry.setMethod(ZipEntry.DEFLATED);
                // Size is set only when positive; the deflater records the CRC and compressed
                // size.
                if (sourceEntry.getSize() > 0) destEntry.setSize(sourceEntry.getSize());
                destEntry.setTime(sourceEntry.getTime());
                destEntry.setExtra(sourceEntry.getExtra());

                dest.putNextEntry(destEntry);
                // copy....
                int len = -1;
                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        dest.write(buffer, 0, len);
                    }
                }
                dest.closeEntry();
                return true;
            } finally {
                // The nested finally blocks close the entry stream and then the ZipFile, even when
                // the copy throws.
                input.close();
            }
        } finally {
            source.close();

        }

    }

}
