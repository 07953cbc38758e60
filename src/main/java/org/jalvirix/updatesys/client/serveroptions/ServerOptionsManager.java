/*
 * Keeps server options as a map from path to string content, persisted as JSON in a file located
 * by the client's path builder. It also records the options added or removed since the last init.
 * init must run before adding, removing or saving, because it creates the maps.
 * installServerOption reads an entry and checks its SHA-256 based signature against the client's
 * public key before storing it. Public accessors and mutators lock on the instance, and save
 * serializes under that lock but writes the file outside it.
 */
package org.jalvirix.updatesys.client.serveroptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;

public class ServerOptionsManager {
    /**
     * Maps option path to content; null until init has run.
     */
    protected HashMap<String, String> all;
    /**
     * Maps each path changed since init to the value it replaced, or to null when the path was
     * new.
     */
    protected HashMap<String, String> newEntries;
    /**
     * Maps each path removed since init to the value it had.
     */
    protected HashMap<String, String> removedEntries;
    protected final UpdateClient      updateClient;

    public ServerOptionsManager(UpdateClient updateClient) {
        this.updateClient = updateClient;
    }

    /**
     * A repeated put keeps only the latest predecessor, e.g. with a=1, adding a=2 records a→1,
     * then adding a=3 records a→2.
     */
    protected synchronized void addOrReplaceServerOption(String path, String value) {
        String old = all.put(path, value);
        newEntries.put(path, old);
    }

    public synchronized CompiledServerOptions compile() {
        return new CompiledServerOptions(this);
    }

    /**
     * Returns null before init; otherwise a read-only view of the live map, so later changes show
     * through it.
     */
    public synchronized Map<String, String> getAll() {

        if (all == null) {
            return null;
        }
        return Collections.unmodifiableMap(all);

    }

    public synchronized Map<String, String> getNewEntries() {
        if (newEntries == null) {
            return null;
        }
        return Collections.unmodifiableMap(newEntries);

    }

    public synchronized Map<String, String> getRemovedEntries() {
        if (removedEntries == null) {
            return null;
        }
        return Collections.unmodifiableMap(removedEntries);

    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    /**
     * Replaces every map, so each call discards the change tracking from the previous init. A
     * missing file, or a read or parse failure, leaves an empty option map; failures are logged
     * rather than thrown.
     */
    public synchronized void init() throws IOException {
        File file = getStorageFile();
        // a re-init without a file starts empty, not with the entries of the last init
        all = null;

        try {
            if (file.isFile()) {
                all = JSonStorage.restoreFromString(getUpdateClient().getFileSystem().secureReadFileToString(file), TypeRef.HASHMAP_STRING);

            }
        } catch (Exception e) {
            getUpdateClient().getLogger().log(e);

        }

        if (all == null) {
            all = new HashMap<String, String>();

        }
        newEntries = new HashMap<String, String>();
        removedEntries = new HashMap<String, String>();

    }

    /**
     * Reads a server options entry, verifies its signature and stores its
     * content under the path without the ".serverOptions" extension.
     */
    public void installServerOption(InputStream input, final String relPath, final String signature, int destRev) throws FailedActionException {

        try {
            // The digest is updated while readEntry consumes the stream, so the hash covers
            // exactly the bytes that were read.
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            DigestInputStream digestStream = new DigestInputStream(input, md);

            final String content = UpdateClient.readEntry(digestStream);

            // This must follow readEntry; digesting earlier would hash only part of the entry.
            final byte[] sha256 = digestStream.getMessageDigest().digest();
            // The anonymous signature serves the already-read content re-encoded as UTF-8, the
            // hash of the raw bytes, and the caller's signature string.
            UpdateSignature sig = new UpdateSignature(null, destRev, relPath) {

                @Override
                public InputStream getInputstream() throws IOException {
                    return new ByteArrayInputStream(content.getBytes("UTF-8"));
                }

                @Override
                public byte[] getSHA256() throws IOException {
                    return sha256;

                }

                @Override
                public boolean isFile() {
                    return true;
                }

                @Override
                public String readSignatureString() throws IOException {
                    return signature;

                }
            };

            // The option is stored only if verify returns without throwing. Any exception from
            // reading, hashing or verifying is wrapped as a FailedActionException.
            sig.verify(getUpdateClient().getPublicKey());
            // Cuts the suffix by length without checking it, e.g. "a/b.serverOptions" becomes
            // "a/b". A relPath shorter than the suffix makes substring throw, and that exception
            // is wrapped below.
            addOrReplaceServerOption(relPath.substring(0, relPath.length() - ".serverOptions".length()), content);

        } catch (Exception e) {
            throw FailedActionException.wrap(getUpdateClient(), e);

        }

    }

    /**
     * Only a path that was present is recorded. Removing an absent path, or a null value, leaves
     * removedEntries unchanged.
     */
    public synchronized void removeServerOption(String path) {
        String old = all.remove(path);
        if (old != null) {
            removedEntries.put(path, old);

        }
    }

    protected File getStorageFile() {
        return getUpdateClient().getPathBuilder().getServerOptionsFilePath(getUpdateClient());
    }

    public void save() throws IOException {
        File file = getStorageFile();
        save(file);
    }

    protected void save(File file) throws IOException {
        byte[] bytes;
        // Takes a serialized snapshot under the lock, so the disk write that follows does not hold
        // it.
        synchronized (this) {
            bytes = JSonStorage.serializeToJsonByteArray(all);
        }
        getUpdateClient().getFileSystem().secureWrite(file, bytes, true);
    }

}
