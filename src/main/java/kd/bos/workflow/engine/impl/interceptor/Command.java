package kd.bos.workflow.engine.impl.interceptor;

/**
 * 引擎命令：在命令上下文中执行的一个工作单元。
 *
 * @param <T> 执行结果类型
 */
public interface Command<T> {

	/**
	 * Runs with the given command context; the return value is the command's result.
	 */
	T execute(CommandContext commandContext);

}
