package org.jalvirix.updatesys.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.utils.formatter.HexFormatter;

/**
 * The files owned by an installation: relative path to the SHA-256 of its content.
 */
public class FileList {

    private final LinkedHashMap<String, String> files = new LinkedHashMap<String, String>();

    public synchronized void addFile(AbsoluteFile f) throws IOException, NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (f.isFile()) {
            final InputStream is = new FileInputStream(f);
            try {
                final byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                is.close();
            }
        }
        files.put(f.getRelPath(), HexFormatter.byteArrayToHex(md.digest()).toLowerCase());
    }

    public synchronized void removeFile(AbsoluteFile f) throws IOException {
        files.remove(f.getRelPath());
    }

    public synchronized Map<String, String> getFiles() {
        return new LinkedHashMap<String, String>(files);
    }
}
