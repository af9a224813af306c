package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * Parses an extension expression (mc_...) of a model: the class configured for the expression
 * number gives its value for the execution.
 */
public interface IExtExpressionParse {

	/**
	 * @param param the value the expression is applied to (the value before the mc_ property),
	 *        or null
	 */
	Object parseExpression(AgentExecution execution, Object param);
}
