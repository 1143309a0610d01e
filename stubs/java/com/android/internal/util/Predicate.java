// Stand-in for a platform interface that older Android releases ship and the SDK 35 host lacks;
// ACRA's stream reader filters lines with it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
