/*
 * Pass-through filter that returns the given list instance itself, so the caller's list is neither
 * copied nor narrowed.
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.List;

import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public class DefaultPropertyFilter implements PropertyFilter{

	@Override
	public List<ExpressionProperty> propFilter(List<ExpressionProperty> props) {
		return props;
	}

}
