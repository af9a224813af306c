/*
 * Null-tolerant emptiness checks: a null collection counts as empty, so callers need no separate
 * null test.
 */
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

/**
 * Collection checks of the converters.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
