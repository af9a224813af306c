package kd.bos.workflow.bpmn.diff.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders indexes from the highest down, so elements can be removed by index one after another
 * without shifting the ones still to remove.
 */
public class IntegerValueComparator implements Serializable, Comparator<Integer> {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Integer value, Integer other) {
		// The reversed arguments give descending order: 1, 4, 2 sort to 4, 2, 1. Null values
		// throw.
		return other.compareTo(value);
	}
}
