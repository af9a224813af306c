/*
 * Invocation that evaluates a value expression against the stored EL context and keeps the value
 * as the invocation result.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import javax.el.ELContext;
import javax.el.ValueExpression;

/**
 * 表达式求值。
 */
public class ExpressionGetInvocation extends ExpressionInvocation {

	protected final ELContext elContext;

	public ExpressionGetInvocation(ValueExpression valueExpression, ELContext elContext) {
		super(valueExpression);
		this.elContext = elContext;
	}

	@Override
	protected void invoke() {
		// The result stays null until proceed has run.
		invocationResult = valueExpression.getValue(elContext);
	}

}
