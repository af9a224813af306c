/*
 * Decides whether skip expressions apply to an execution and evaluates them.
 * isSkipExpressionEnabled reads a flag variable from the execution, and shouldSkipFlowElement
 * compiles the expression text through the engine's expression manager and evaluates it against
 * the execution. Both accept only a real Boolean and throw WFIllegalArgumentException for any
 * other value instead of converting it.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Skip expressions of sequence flows: they count only when the variable
 * _ACTIVITI_SKIP_EXPRESSION_ENABLED of the execution is true.
 */
public class SkipExpressionUtil {

	private static final String SKIP_EXPRESSION_ENABLED_VARIABLE = "_ACTIVITI_SKIP_EXPRESSION_ENABLED";

	private SkipExpressionUtil() {
	}

	public static boolean isSkipExpressionEnabled(DelegateExecution execution, String skipExpression) {
		// A flow with no skip expression is never a candidate for skipping, so the flag variable
		// is not read at all.
		if (skipExpression == null) {
			return false;
		}
		Object isSkipExpressionEnabled = execution.getVariable(SKIP_EXPRESSION_ENABLED_VARIABLE);
		if (isSkipExpressionEnabled == null) {
			return false;
		} else if (isSkipExpressionEnabled instanceof Boolean) {
			return (Boolean) isSkipExpressionEnabled;
		} else {
			// A String such as "true" also lands here, because only an actual Boolean instance is
			// accepted.
			throw new WFIllegalArgumentException(SKIP_EXPRESSION_ENABLED_VARIABLE + " variable does not resolve to a boolean. " + isSkipExpressionEnabled);
		}
	}

	public static boolean shouldSkipFlowElement(CommandContext commandContext, DelegateExecution execution, String skipExpressionString) {
		Expression skipExpression = commandContext.getProcessEngineConfiguration().getExpressionManager().createExpression(skipExpressionString);
		// The execution serves as the variable scope for the expression.
		Object value = skipExpression.getValue(execution);
		// A null result fails this instanceof test too, so an expression that evaluates to nothing
		// throws rather than counting as false.
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else {
			throw new WFIllegalArgumentException("Skip expression does not resolve to a boolean: " + skipExpression.getExpressionText());
		}
	}
}
