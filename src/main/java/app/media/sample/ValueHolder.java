/*
 * Holds a value whose shape depends on kind. Kind 2 holds a Comparable given to the second
 * constructor, or null if built by kind alone. Every other kind starts with an empty SparseArray.
 * Only kind 2 prints its value.
 */
package app.media.sample;

import android.util.SparseArray;

public final class ValueHolder {

    public final int kind;

    public Object value;

    public ValueHolder(final int kind) {
        this.kind = kind;
        if (kind != 2) {
            value = new SparseArray<>();
        }
    }

    public ValueHolder(final Comparable limit) {
        kind = 2;
        value = limit;
    }

    @Override
    public final String toString() {
        switch (kind) {
            default:
                return super.toString();
            case 2:
                return value != null ? value.toString() : "null";
        }
    }
}
