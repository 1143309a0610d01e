package app.util;

import java.util.Arrays;

/**
 * Gives byte arrays value semantics as map keys: equals and hashCode follow the array contents,
 * not identity.
 */
public final class ByteArrayWrapper {
    public final byte[] data;

    public ByteArrayWrapper(byte[] arr) {
        this.data = arr;
    }

    /**
     * Without a copy the caller's array is shared, and changing it later shifts the hash of a
     * stored key.
     */
    public static ByteArrayWrapper of(byte[] bArr, boolean z) {
        if (!z) {
            return new ByteArrayWrapper(bArr);
        }
        byte[] bArr2 = new byte[bArr.length];
        System.arraycopy(bArr, 0, bArr2, 0, bArr.length);
        return new ByteArrayWrapper(bArr2);
    }

    public final boolean equals(Object obj) {
        if ((obj instanceof ByteArrayWrapper)) {
            return Arrays.equals(this.data, ((ByteArrayWrapper) obj).data);
        }
        return false;
    }

    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
