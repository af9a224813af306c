/*
 * Maps a filter name to a PropertyFilter; null and unknown names give the pass-through filter.
 */
package kd.bos.workflow.engine.rule.util.filter;

import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class PropertyFilterFactory {

	public PropertyFilter getPropertyFilter(String filter) {
		if (filter == null) {
			return new DefaultPropertyFilter();
		}
		// The prefix check runs before the switch, so any name starting with "F7" is handled here.
		// Example: "F7.a.b" sets the entity "a", and "F7" alone leaves the entity unset.
		if (filter.startsWith("F7")) {
			F7PropertyFilter pfilter = new F7PropertyFilter();
			if (filter.contains(".")) {
				pfilter.setEntityNmber(filter.split("\\.")[1]);
			}
			return pfilter;
		}
		switch (filter) {
		case "date":
			return new DatePropertyFilter();
		case "number":
			return new NumberPropertyFilter();
		case "string":
			return new StringPropertyFilter();
		case "F7":
			return new F7PropertyFilter();
		case ExpressionPropUtils.FILTERF7:
			return new F7FilterPropertyFilter();
		default:
			return new DefaultPropertyFilter();
		}
	}
}
