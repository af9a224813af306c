package kd.bos.workflow.engine.impl.el;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFEngineException;

/**
 * An expression that always gives the same value, whatever the scope; it cannot be set.
 */
public class FixedValue implements Expression {

	private static final long serialVersionUID = 1L;

	protected Object value;

	public FixedValue(Object value) {
		this.value = value;
	}

	@Override
	public Object getValue(VariableScope variableScope) {
		return value;
	}

	@Override
	public void setValue(Object value, VariableScope variableScope) {
		// Always throws, whatever the value or scope.
		throw new WFEngineException("Cannot change fixed value");
	}

	@Override
	public String getExpressionText() {
		// A null value gives null text, not the string "null".
		return value == null ? null : value.toString();
	}
}
