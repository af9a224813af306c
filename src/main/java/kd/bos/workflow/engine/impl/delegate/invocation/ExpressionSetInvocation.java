/*
 * Invocation that writes a fixed value through a value expression in a given EL context; it
 * produces no invocation result.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import javax.el.ELContext;
import javax.el.ValueExpression;

/**
 * 通过表达式赋值。
 */
public class ExpressionSetInvocation extends ExpressionInvocation {

	protected final Object value;
	protected ELContext elContext;

	public ExpressionSetInvocation(ValueExpression valueExpression, ELContext elContext, Object value) {
		super(valueExpression);
		this.value = value;
		this.elContext = elContext;
	}

	@Override
	protected void invoke() {
		// invocationResult is never set here, so it stays null after proceed.
		valueExpression.setValue(elContext, value);
	}

}
