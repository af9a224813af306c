package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * An expression of the model, evaluated against a variable scope.
 */
public interface Expression extends Serializable {

	/**
	 * Evaluates the text against the variables that variableScope can see.
	 */
	Object getValue(VariableScope variableScope);

	void setValue(Object value, VariableScope variableScope);

	String getExpressionText();
}
