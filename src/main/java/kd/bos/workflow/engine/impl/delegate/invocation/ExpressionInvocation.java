/*
 * Shared base for expression get and set calls; it holds the value expression and reports it as
 * the invocation target.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import javax.el.ValueExpression;

/**
 * 表达式求值或赋值调用的基类。
 */
public abstract class ExpressionInvocation extends DelegateInvocation {

	protected final ValueExpression valueExpression;

	public ExpressionInvocation(ValueExpression valueExpression) {
		this.valueExpression = valueExpression;
	}

	@Override
	public Object getTarget() {
		return valueExpression;
	}

}
