package org.jalvirix.updatesys.transport.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.IO;

/**
 * Content of a ".removed" marker: a path that is gone in the new revision.
 */
public class RemovedJarFile implements Storable {

    /**
     * Decides how path is matched against the installed entries.
     */
    public static enum Mode {
        /** exactly this file */
        FILE,
        /** exactly this directory entry */
        DIRECTORY,
        /** everything starting with the path */
        RECURSIVE
    }

    /**
     * The anonymous subclass keeps the generic type for the JSON restore.
     */
    public static final TypeRef<RemovedJarFile> TYPE_REF = new TypeRef<RemovedJarFile>(RemovedJarFile.class) {
    };

    private String path;
    private Mode   mode;

    /**
     * Reads the rest of the stream as the marker JSON. The stream is not closed.
     */
    public static RemovedJarFile readZipEntry(InputStream in) throws IOException {
        // The whole rest is buffered first so the UTF-8 text is decoded in one piece. A multi-byte
        // character split between reads cannot break the decoding.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IO.readStreamToOutputStream(-1, in, bos, false);
        final RemovedJarFile ret;
        try {
            ret = JSonStorage.restoreFromString(new String(bos.toByteArray(), "UTF-8"), TYPE_REF);
        } catch (RuntimeException e) {
            throw new IOException("Invalid removed marker", e);
        }
        // Valid JSON without both fields, e.g. "{}", is still rejected, because either null would
        // leave the removal undefined.
        if (ret == null || ret.getPath() == null || ret.getMode() == null) {
            throw new IOException("Invalid removed marker");
        }
        return ret;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
