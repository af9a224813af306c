/*
 * Delegate interceptor that adds no behaviour: it simply lets each invocation proceed.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.delegate.invocation.DelegateInvocation;

/**
 * 直接执行调用。
 */
public class DefaultDelegateInterceptor implements DelegateInterceptor {

	@Override
	public void handleInvocation(DelegateInvocation invocation) {
		invocation.proceed();
	}

}
