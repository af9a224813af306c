/*
 * Runs commands by handing them to the first interceptor of a chain. The one-argument form
 * supplies the default config given at construction.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 把命令交给拦截器链的第一环执行。
 */
public class CommandExecutorImpl implements CommandExecutor {

	protected CommandConfig defaultConfig;
	protected CommandInterceptor first;

	public CommandExecutorImpl(CommandConfig defaultConfig, CommandInterceptor first) {
		this.defaultConfig = defaultConfig;
		this.first = first;
	}

	@Override
	public CommandConfig getDefaultConfig() {
		return defaultConfig;
	}

	@Override
	public <T> T execute(Command<T> command) {
		return execute(defaultConfig, command);
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		// No context or thread state is set here; all of that is left to the interceptors in the
		// chain.
		return first.execute(config, command);
	}

}
