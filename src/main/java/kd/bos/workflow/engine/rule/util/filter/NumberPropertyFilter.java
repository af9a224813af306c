/*
 * Keeps properties with a numeric value type: "number" or the ExpressionPropUtils LONG, INT,
 * INTEGER and DOUBLE names, compared ignoring case. It also keeps F7 properties and properties
 * numbered "variable" whose value type is empty. The result is a new list.
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class NumberPropertyFilter implements PropertyFilter {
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
			if ("number".equalsIgnoreCase(type) || ExpressionPropUtils.LONG.equalsIgnoreCase(type) || ExpressionPropUtils.INT.equalsIgnoreCase(type)
					|| ExpressionPropUtils.INTEGER.equalsIgnoreCase(type) || ExpressionPropUtils.DOUBLE.equalsIgnoreCase(type)) {
				ret.add(prop);
			} else {
				// Unlike StringPropertyFilter, an empty value type passes here only for the
				// "variable" property.
				if ("F7".equalsIgnoreCase(type)||(WfUtils.isEmpty(type)&&"variable".equals(prop.getNumber()))) {
					ret.add(prop);
				}
			}
		}
		return ret;
	}
}
