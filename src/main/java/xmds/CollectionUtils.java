package xmds;

import java.util.Set;

import util.RemovalPredicate;

public final class CollectionUtils {
    /**
     * Removes in place every element the predicate accepts.
     */
    public static void removeMatching(Set set, RemovalPredicate removalPredicate) {
        set.removeIf(removalPredicate);
    }
}
