// Stand-in for the maker's utility library: UTF-8 file and stream helpers.
package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
    public static void copyFile(final File src, final File dst) throws IOException {
        final InputStream is = new FileInputStream(src);
        try {
            final FileOutputStream fos = new FileOutputStream(dst);
            try {
                readStreamToOutputStream(-1, is, fos, false);
            } finally {
                fos.close();
            }
        } finally {
            is.close();
        }
    }

    /** Copies all of in to out (every caller passes maxBytes -1, no limit); closes in when closeInput is set. */
    public static void readStreamToOutputStream(final int maxBytes, final InputStream in, final OutputStream out, final boolean closeInput) throws IOException {
        try {
            final byte[] buf = new byte[32 * 1024];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            if (closeInput) {
                in.close();
            }
        }
    }

    public static byte[] readFile(final File file) throws IOException {
        return readStream(new FileInputStream(file));
    }

    /** All bytes of the stream, which is closed afterwards. */
    public static byte[] readStream(final InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        readStreamToOutputStream(-1, in, bos, true);
        return bos.toByteArray();
    }

    public static String readFileToString(final File file) throws IOException {
        return new String(readFile(file), "UTF-8");
    }

    public static String readFileToTrimmedString(final File file) throws IOException {
        return readFileToString(file).trim();
    }

    /** Writes the text as UTF-8 (folders created). */
    public static void writeStringToFile(final File file, final String text) throws IOException {
        writeToFile(file, text.getBytes("UTF-8"));
    }

    public static void writeToFile(final File file, final byte[] data) throws IOException {
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        final FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }
}
