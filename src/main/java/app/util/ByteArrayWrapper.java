/*
 * Wraps a byte array so that equality and hashing follow the array's contents instead of its
 * identity, which lets byte arrays serve as hash-map keys or set members.
 */
package app.util;

import java.util.Arrays;

public final class ByteArrayWrapper {
    public final byte[] data;

    public ByteArrayWrapper(byte[] data) {
        this.data = data;
    }

    /**
     * With copy false the wrapper shares the caller's array, so later writes to that array change
     * this wrapper's equality and hash. With copy true, a private copy is taken.
     */
    public static ByteArrayWrapper of(byte[] data, boolean copy) {
        if (!copy) {
            return new ByteArrayWrapper(data);
        }
        byte[] copied = new byte[data.length];
        System.arraycopy(data, 0, copied, 0, data.length);
        return new ByteArrayWrapper(copied);
    }

    public final boolean equals(Object other) {
        if (other instanceof ByteArrayWrapper) {
            return Arrays.equals(this.data, ((ByteArrayWrapper) other).data);
        }
        return false;
    }

    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
