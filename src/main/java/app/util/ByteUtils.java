/*
 * Small static helpers: argument checking, resizing a typed array, appending an integer as a short
 * run of characters, and a shared SecureRandom instance.
 */
package app.util;

import java.lang.reflect.Array;
import java.security.SecureRandom;

public final class ByteUtils {
    public static final SecureRandom random = new SecureRandom();

    public static void checkArgument(String message, boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Growing pads with nulls at the end when z is true and at the front when it is false. For
     * example, [a,b,c] grown to 5 with z false gives [null,null,a,b,c]. Shrinking keeps the last i
     * elements when z is true and the first i when it is false. An equal length returns the same
     * array.
     */
    public static <T> T[] resizeArray(Class<T> cls, T[] tArr, int i, boolean z) {
        if (i > tArr.length) {
            Object newInstance = Array.newInstance(cls, i);
            if (z) {
                System.arraycopy(tArr, 0, newInstance, 0, tArr.length);
            } else {
                System.arraycopy(tArr, 0, newInstance, i - tArr.length, tArr.length);
            }
            return (T[]) newInstance;
        } else if (i >= tArr.length) {
            return tArr;
        } else {
            Object newInstance;
            newInstance = Array.newInstance(cls, i);
            if (z) {
                System.arraycopy(tArr, tArr.length - i, newInstance, 0, i);
            } else {
                System.arraycopy(tArr, 0, newInstance, 0, i);
            }
            return (T[]) newInstance;
        }
    }

    /**
     * Writes the quotient of value/31 and then the remainder as chars. Quotients above 122 are
     * encoded again the same way. For example, 100 gives chars 3 and 7. 4000 gives a quotient of
     * 129, which becomes chars 4 and 5, followed by remainder char 1.
     */
    public static void appendEncoded(StringBuilder builder, int value) {
        int quotient = value / 31;
        int remainder = value % 31;
        if (quotient > 122) {
            appendEncoded(builder, quotient);
        } else if (quotient != 0) {
            builder.append((char) quotient);
        }
        builder.append((char) remainder);
    }
}
