// Stand-in for the maker's utility library: bytes as hex text.
package org.jalvirix.utils.formatter;

public class HexFormatter {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Two lower-case hex chars per byte, no separator. */
    public static String byteArrayToHex(final byte[] b) {
        final char[] ret = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            ret[2 * i] = HEX[(b[i] >> 4) & 0xf];
            ret[2 * i + 1] = HEX[b[i] & 0xf];
        }
        return new String(ret);
    }
}
