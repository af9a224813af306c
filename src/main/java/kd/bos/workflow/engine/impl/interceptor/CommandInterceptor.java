/*
 * One link of a chain: each link receives the config and the command and may delegate to
 * getNext().
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令拦截器，组成一条链，最后一环调用命令本身。
 */
public interface CommandInterceptor {

	<T> T execute(CommandConfig config, Command<T> command);

	CommandInterceptor getNext();

	void setNext(CommandInterceptor next);

}
