// Stand-in for the maker's utility library: SHA-256 hex digests.
package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.utils.formatter.HexFormatter;

public class Hash {
    /** Lower-case hex SHA-256 of the UTF-8 bytes. */
    public static String getSHA256(final String text) {
        try {
            return HexFormatter.byteArrayToHex(sha256().digest(text.getBytes("UTF-8")));
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lower-case hex SHA-256 of the file content. */
    public static String getSHA256(final File file) throws IOException {
        final MessageDigest md = sha256();
        final InputStream is = new FileInputStream(file);
        try {
            final byte[] buf = new byte[32 * 1024];
            int len;
            while ((len = is.read(buf)) >= 0) {
                md.update(buf, 0, len);
            }
        } finally {
            is.close();
        }
        return HexFormatter.byteArrayToHex(md.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
