/*
 * Static-only helpers in which null counts as empty, so isNotEmpty is true just for a non-null
 * collection with at least one element.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for collections.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    @SuppressWarnings("rawtypes")
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    public static boolean isNotEmpty(Collection collection) {
        return !isEmpty(collection);
    }
}
