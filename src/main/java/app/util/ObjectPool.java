/*
 * Serves three roles chosen at construction. With kind 3, elements is a growable long array used
 * by push and get. With other kinds, the two-argument constructor makes a fixed Object array used
 * as a stack by pop and release, while the one-argument constructor holds an 8-byte
 * ParsableByteArray used by readVarInt. size counts the stored elements, or the bytes consumed in
 * the varint role. Each method casts elements to its own type, so callers must use only the
 * methods that match the construction.
 */
package app.util;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.util.Arrays;

public class ObjectPool {
    public int size;
    public Object elements;

    public ObjectPool(int value, int kind) {
        if (kind != 3) {
            if (value <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            this.elements = new Object[value];
        } else {
            // The long array has no size check; only the Object pool rejects a non-positive size.
            this.elements = new long[value];
        }
    }

    public ObjectPool(int kind) {
        if (kind != 3) {
            this.elements = new ParsableByteArray(8);
        } else {
            // The growable long array starts with 32 slots.
            this.elements = new long[32];
        }
    }


    /**
     * Takes the most recently released instance first, returns null when the pool is empty, and
     * clears the slot so the pool keeps no reference.
     */
    public Object pop() {
        Object instance = null;
        if (size > 0) {
            int lastIndex = size - 1;
            Object[] elem = (Object[]) elements;
            instance = elem[lastIndex];
            elem[lastIndex] = null;
            size--;
        }
        return instance;
    }

    public boolean release(Object element) {
        boolean isInPool = false;
        for (int i = 0; i < size; i++) {
            // Compares by identity, so an equal but distinct object counts as not in the pool.
            if (((Object[]) elements)[i] == element) {
                isInPool = true;
                break;
            }
        }

        if (isInPool) {
            throw new IllegalStateException("Already in the pool!");
        } else if (size < ((Object[]) elements).length) {
            ((Object[]) elements)[size] = element;
            size++;
            return true;
        }
        // When the pool is full, the element is not kept and false is returned.
        return false;
    }

    public final void push(long timeUs) {
        if (size == ((long[]) elements).length) {
            // Doubles the capacity when full, for example from 32 to 64 slots.
            elements = Arrays.copyOf((long[])elements, size * 2);
        }
        ((long[])elements)[size++] = timeUs;
    }

    public final long get(int index) {
        // The check uses size rather than array length, so slots past size cannot be read.
        if (index < 0 || index >= size) {
            StringBuilder r = new StringBuilder(46);
            r.append("Invalid index ").append(index).append(", size is ").append(size);
            throw new IndexOutOfBoundsException(r.toString());
        }
        return ((long[])elements)[index];
    }

    public final long readVarInt(ExtractorInput input) throws java.io.IOException {
        input.readFully(((ParsableByteArray)elements).getData(), 0, 1, false);
        long firstByte = ((ParsableByteArray)elements).getData()[0] & 255;
        if (firstByte == 0) {
            // A zero first byte returns Long.MIN_VALUE and reads nothing more; without this check
            // the mask would shift to 0 and the loop below would never end.
            return -9223372036854775808L;
        } else {
            // the count of leading zero bits gives the number of extra bytes
            int mask = 128;
            int length = 0;
            while ((firstByte & mask) == 0) {
                mask >>= 1;
                length++;
            }
            // Clears the length marker bit; for example, with bytes 0x41 0x23 the length is 1,
            // 0x41 becomes 0x01, and the result is 0x0123 = 291.
            firstByte &= ~mask;
            input.readFully(((ParsableByteArray)elements).getData(), 1, length, false);
            for (int i = 0; i < length; i++) {
                firstByte = firstByte << 8 | (((ParsableByteArray)elements).getData()[1 + i] & 255);
            }
            // Adds the bytes consumed to the running total, 2 in the example above.
            size += length + 1;
            return firstByte;
        }
    }
}
