/*
 * Wraps each command in a command context. It reuses the thread's current context when the config
 * allows reuse and that context holds no exception; otherwise it creates one through the factory.
 * The context and the engine configuration are bound to the thread for the rest of the chain and
 * removed in a finally block. Only a context created here is closed here. A reused context is left
 * to its outer owner, and any throwable from the command is cleared from that context and rethrown
 * to the caller.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.exception.WFException;

/**
 * 为命令准备命令上下文：配置允许且当前线程已有上下文时复用，否则新建；新建的上下文在命令结束时关闭（写库、通知监听）。
 */
public class CommandContextInterceptor extends AbstractCommandInterceptor {

	private static final Log log = LogFactory.getLog(CommandContextInterceptor.class);

	protected CommandContextFactory commandContextFactory;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public CommandContextInterceptor() {
	}

	public CommandContextInterceptor(CommandContextFactory commandContextFactory, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.commandContextFactory = commandContextFactory;
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext context = Context.getCommandContext();

		boolean contextReused = false;
		// 上下文出过异常后不再复用
		if (!config.isContextReusePossible() || context == null || context.getException() != null) {
			context = commandContextFactory.createCommandContext(command);
		} else {
			log.debug(String.format("Valid context found. Reusing it for the current command '%s'", command.getClass().getCanonicalName()));
			contextReused = true;
		}

		try {
			Context.setCommandContext(context);
			Context.setProcessEngineConfiguration(processEngineConfiguration);
			return next.execute(config, command);
		} catch (Throwable e) {
			// Any throwable, Errors included, is stored on the context rather than thrown here, so
			// close() or the reuse branch below can deal with it.
			context.exception(e);
		} finally {
			try {
				if (!contextReused) {
					context.close();
				}
			} finally {
				// These removals run even if close() throws, so the thread is not left bound to a
				// finished context.
				Context.removeCommandContext();
				Context.removeProcessEngineConfiguration();
			}
		}

		// 复用的上下文：异常交回给调用方（可能被调用方捕获），并从共用的上下文中清掉，以免外层命令误以为出错
		if (contextReused && context.getException() != null) {
			Throwable exception = context.getException();
			context.resetException();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			} else if (exception instanceof Error) {
				throw (Error) exception;
			}
			throw new WFException("Exception during command execution", exception);
		}
		// This line is reached only after a caught throwable when no exception is rethrown above,
		// so the caller gets null unless close() itself throws.
		return null;
	}

}
