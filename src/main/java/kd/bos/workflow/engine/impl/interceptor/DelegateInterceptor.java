/*
 * Hook around delegate invocations; an implementation decides whether and how to call proceed.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.delegate.invocation.DelegateInvocation;

/**
 * 调用用户代码（表达式、监听）时的拦截器。
 */
public interface DelegateInterceptor {

	void handleInvocation(DelegateInvocation invocation);

}
