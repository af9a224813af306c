/*
 * Keeps the properties usable where a date is expected: date and datetime value types (ignoring
 * case), F7 properties, and properties numbered "variable" with an empty value type. The result is
 * a new list, and the input list is left unchanged.
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public class DatePropertyFilter implements PropertyFilter {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * kd.bos.workflow.engine.rule.util.filter.PropertyFilter#propFilter(java.util.
	 * List)
	 */
	@Override
	public List<ExpressionProperty> propFilter(List<ExpressionProperty> props) {
		List<ExpressionProperty> ret = new ArrayList<ExpressionProperty>();
		for (ExpressionProperty prop : props) {
			String type = prop.getValuetype();
			if ("date".equalsIgnoreCase(type) || "datetime".equalsIgnoreCase(type)) {
				ret.add(prop);
			} else {
				// F7 properties, and untyped "variable" properties, pass because their value type
				// cannot be ruled out here.
				if ("F7".equalsIgnoreCase(type)||(WfUtils.isEmpty(type)&&"variable".equals(prop.getNumber()))) {
					ret.add(prop);
				}
			}
		}
		return ret;
	}
}
