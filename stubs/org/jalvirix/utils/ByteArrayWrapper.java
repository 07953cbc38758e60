// Stand-in for the maker's utility library: a hash key over a byte-array slice.
package org.jalvirix.utils;

public class ByteArrayWrapper {
    private final byte[] bytes;
    private final int    offset;
    private final int    length;
    private final int    hashCode;

    /** The given array is referenced, not copied (callers pass clone = false). */
    public ByteArrayWrapper(final byte[] bytes, final int offset, final int length, final boolean clone, final int hashCode) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.hashCode = hashCode;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteArrayWrapper)) {
            return false;
        }
        final ByteArrayWrapper o = (ByteArrayWrapper) obj;
        if (o.length != length || o.hashCode != hashCode) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bytes[offset + i] != o.bytes[o.offset + i]) {
                return false;
            }
        }
        return true;
    }
}
