/*
 * Base for command interceptors that keeps the next interceptor in a protected field subclasses
 * call directly.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 拦截器基类，持有链上的下一环。
 */
public abstract class AbstractCommandInterceptor implements CommandInterceptor {

	protected CommandInterceptor next;

	@Override
	public CommandInterceptor getNext() {
		return next;
	}

	@Override
	public void setNext(CommandInterceptor next) {
		this.next = next;
	}

}
