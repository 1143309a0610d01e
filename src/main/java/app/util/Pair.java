/*
 * Holds two values with null-safe value equality. The constructor takes an IBinder and a Bundle
 * and casts them to F and S without a runtime check, because of erasure, so a type mismatch only
 * surfaces where the values are used.
 */
package app.util;

import android.os.Bundle;
import android.os.IBinder;

import java.util.Objects;

public final class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(IBinder callback, Bundle options) {
        first = (F) callback;
        second = (S) options;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Pair)) {
            return false;
        }

        Pair<?, ?> pair = (Pair<?, ?>) object;
        // Two pairs are equal when both members are equal, with nulls matching nulls.
        return Objects.equals(pair.first, this.first) && Objects.equals(pair.second, this.second);
    }

    @Override
    public int hashCode() {
        // Uses XOR of the members' hashes, treating null as 0, so equal pairs always hash alike.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
