/*
 * Null-tolerant emptiness checks: null and zero-length collections or arrays both count as empty.
 */
package com.miui.zeus.utils;

import java.util.Collection;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
