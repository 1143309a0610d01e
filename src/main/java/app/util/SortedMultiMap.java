/*
 * Keeps a two-way mapping in which each key owns a list of values and each value belongs to at
 * most one key. valuesByKey and keyByValue are updated together on every put and remove, and a key
 * whose list empties is dropped. sortedEntries then lists value-to-key pairs in key order.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SortedMultiMap<K extends Comparable<? super K>, V> {
    /**
     * Maps each value to its single key. Values are used as hash keys here, so they need
     * consistent equals and hashCode.
     */
    public final HashMap keyByValue;
    public final HashMap valuesByKey;
    public final ValueComparator valueComparator;

    public SortedMultiMap() {
        this.valueComparator = new ValueComparator();
        this.valuesByKey = new HashMap();
        this.keyByValue = new HashMap();
    }

    public final ArrayList sortedEntries() {
        // The sort works on a copy of the entries, so changes to the returned list leave the map
        // untouched.
        ArrayList<Map.Entry> entries = new ArrayList(this.keyByValue.entrySet());
        Collections.sort(entries, this.valueComparator);
        return entries;
    }

    /**
     * A value already stored under another key is moved. For example, put(2,x), put(1,y), put(1,x)
     * leaves {1:[y,x]}, because key 2's list emptied and was removed. Re-putting under the same
     * key moves the value to the end of its list.
     */
    public final void put(Comparable k, Object v) {
        Comparable previousKey = (Comparable) this.keyByValue.get(v);
        if (previousKey != null) {
            remove((K) previousKey, (V) v);
        }
        List values = (List) this.valuesByKey.get(k);
        if (values == null) {
            values = new ArrayList();
            this.valuesByKey.put(k, values);
        }
        if (values.add(v)) {
            this.keyByValue.put(v, k);
        } else {
            this.keyByValue.remove(v);
        }
    }

    /**
     * Returns the key's list, or null if the key is absent, after unlinking every value in it from
     * keyByValue.
     */
    public final List removeAll(Comparable k) {
        List ret = (List) this.valuesByKey.remove(k);
        if (ret != null) {
            for (Object item : ret) {
                this.keyByValue.remove(item);
            }
        }
        return ret;
    }

    public final boolean remove(K k, V v) {
        boolean removed = false;
        List values = (List) this.valuesByKey.get(k);
        if (values != null) {
            removed = values.remove(v);
            if (removed) {
                this.keyByValue.remove(v);
            }
            // Dropping the emptied list means valuesByKey never holds a key with no values.
            if (values.isEmpty()) {
                this.valuesByKey.remove(k);
            }
        }
        return removed;
    }

    public final String toString() {
        return this.valuesByKey.toString();
    }

    // Orders key-by-value entries by their key.
    public final class ValueComparator implements Comparator {
        @Override
        public final int compare(Object a, Object b) {
            Map.Entry first = (Map.Entry) a;
            Map.Entry second = (Map.Entry) b;
            // Entries with equal keys compare as 0. Because Collections.sort is stable, they keep
            // the HashMap's iteration order.
            return ((Comparable) first.getValue()).compareTo(second.getValue());
        }
    }
}
