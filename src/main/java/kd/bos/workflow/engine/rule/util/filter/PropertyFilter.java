/*
 * Strategy that narrows a list of expression properties to those fitting a requested value type.
 */
package kd.bos.workflow.engine.rule.util.filter;

import java.util.List;

import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * 表达式属性过滤
 * 
 *
 */
@FunctionalInterface
public interface PropertyFilter {
	public List<ExpressionProperty> propFilter(List<ExpressionProperty> props);
}
