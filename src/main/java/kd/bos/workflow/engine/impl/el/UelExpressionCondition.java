/*
 * Condition that evaluates its expression in a variable scope and accepts only a Boolean result,
 * failing with an engine exception for anything else.
 */
package kd.bos.workflow.engine.impl.el;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.Condition;
import kd.bos.workflow.exception.WFEngineException;

/**
 * A condition given as an expression; the expression must give a Boolean.
 */
public class UelExpressionCondition implements Condition {

	private static final long serialVersionUID = 1L;

	protected Expression expression;

	public UelExpressionCondition(Expression expression) {
		this.expression = expression;
	}

	@Override
	public boolean evaluate(VariableScope variableScope) {
		Object result = expression.getValue(variableScope);
		// A null result is rejected with the expression text in the message rather than being
		// treated as false.
		if (result == null) {
			throw new WFEngineException("condition expression returns null: " + expression.getExpressionText());
		}
		if (!(result instanceof Boolean)) {
			throw new WFEngineException("condition expression returns non-Boolean: " + result + " (" + result.getClass().getName() + ")");
		}
		// The result cannot be null here, so unboxing cannot throw.
		return (Boolean) result;
	}
}
