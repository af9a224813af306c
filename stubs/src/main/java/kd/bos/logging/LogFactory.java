/* Stand-in for the host platform: hands out loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		return new JulLog(Logger.getLogger(name));
	}

	/** Formats "{}" placeholders as the host logger does. */
	static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return format;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int i = 0;
		int pos;
		while (i < args.length && (pos = format.indexOf("{}", start)) >= 0) {
			sb.append(format, start, pos).append(args[i++]);
			start = pos + 2;
		}
		sb.append(format.substring(start));
		return sb.toString();
	}

	private static class JulLog implements Log {
		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		private void write(Level level, String msg, Throwable t) {
			logger.logp(level, logger.getName(), null, msg, t);
		}

		private void log(Level level, String msg, Object... args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			Throwable t = null;
			if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
				t = (Throwable) args[args.length - 1];
			}
			write(level, format(msg, args), t);
		}

		public boolean isDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		public boolean isInfoEnabled() {
			return logger.isLoggable(Level.INFO);
		}

		public boolean isWarnEnabled() {
			return logger.isLoggable(Level.WARNING);
		}

		public boolean isErrorEnabled() {
			return logger.isLoggable(Level.SEVERE);
		}

		public void debug(String msg) {
			log(Level.FINE, msg);
		}

		public void debug(String format, Object... args) {
			log(Level.FINE, format, args);
		}

		public void debug(String msg, Throwable t) {
			write(Level.FINE, msg, t);
		}

		public void info(String msg) {
			log(Level.INFO, msg);
		}

		public void info(String format, Object... args) {
			log(Level.INFO, format, args);
		}

		public void info(String msg, Throwable t) {
			write(Level.INFO, msg, t);
		}

		public void warn(String msg) {
			log(Level.WARNING, msg);
		}

		public void warn(String format, Object... args) {
			log(Level.WARNING, format, args);
		}

		public void warn(String msg, Throwable t) {
			write(Level.WARNING, msg, t);
		}

		public void warn(Throwable t) {
			write(Level.WARNING, t == null ? null : t.getMessage(), t);
		}

		public void error(String msg) {
			log(Level.SEVERE, msg);
		}

		public void error(String format, Object... args) {
			log(Level.SEVERE, format, args);
		}

		public void error(String msg, Throwable t) {
			write(Level.SEVERE, msg, t);
		}

		public void error(Throwable t) {
			write(Level.SEVERE, t == null ? null : t.getMessage(), t);
		}
	}
}
