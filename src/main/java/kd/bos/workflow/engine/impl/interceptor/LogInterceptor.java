/*
 * Interceptor that brackets each command with debug start and end lines, and passes the command
 * straight on when debug logging is off.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调试日志：记录命令的开始与结束。
 */
public class LogInterceptor extends AbstractCommandInterceptor {

	private static final Log log = LogFactory.getLog(LogInterceptor.class);

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		// Checking first skips the string formatting and the try block when debug logging is
		// disabled.
		if (!log.isDebugEnabled()) {
			return next.execute(config, command);
		}
		log.debug(String.format("--- starting %s --------------------------------------------------------", command.getClass().getSimpleName()));
		try {
			return next.execute(config, command);
		} finally {
			log.debug(String.format("--- %s finished --------------------------------------------------------", command.getClass().getSimpleName()));
		}
	}

}
