/*
 * Orders strings with nulls first: two nulls are equal, a lone null sorts before any string,
 * otherwise natural String order applies.
 */
package kd.bos.workflow.bpmn.diff.comparator;

import java.io.Serializable;
import java.util.Comparator;

public class StringAttributeComparator implements Serializable, Comparator<String> {

	private static final long serialVersionUID = -318258979600852548L;

	@Override
	public int compare(String str, String other) {
		if (str == null && other == null) {
			return 0;
		}
		if(str == null) {
			return -1;
		}
		if(other == null) {
			return 1;
		}
		return str.compareTo(other);
	}

}
