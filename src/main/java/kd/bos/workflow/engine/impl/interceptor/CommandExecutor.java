/*
 * Entry point for running commands, with either an explicit config or the executor's default.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令执行器：以给定（或默认）配置执行命令。
 */
public interface CommandExecutor {

	CommandConfig getDefaultConfig();

	<T> T execute(CommandConfig config, Command<T> command);

	<T> T execute(Command<T> command);

}
