/*
 * Base for wrapped calls: proceed runs invoke, and subclasses that produce a value store it in
 * invocationResult for getInvocationResult to return.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

/**
 * 一次对用户代码（表达式、监听等）的调用，交由 {@link kd.bos.workflow.engine.impl.interceptor.DelegateInterceptor} 执行。
 */
public abstract class DelegateInvocation {

	protected Object invocationResult;

	public void proceed() {
		invoke();
	}

	protected abstract void invoke();

	/** 调用结果（有结果的调用才有） */
	public Object getInvocationResult() {
		return invocationResult;
	}

	/** 被调用的目标对象 */
	public abstract Object getTarget();

}
