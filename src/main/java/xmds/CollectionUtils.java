/*
 * Removes from a set every element that the given predicate accepts.
 */
package xmds;

import java.util.Set;

import java.util.function.Predicate;

public final class CollectionUtils {
    public static void removeMatching(Set set, Predicate removalPredicate) {
        set.removeIf(removalPredicate);
    }
}
