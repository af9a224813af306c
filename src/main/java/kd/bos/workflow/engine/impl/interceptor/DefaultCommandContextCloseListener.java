/*
 * No-op listener base: subclasses override only the close phases they need, and the aim string
 * appears in toString for logging.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 空实现的关闭监听，子类只覆盖关心的阶段；aim 说明监听的用途。
 */
public class DefaultCommandContextCloseListener implements CommandContextCloseListener {

	/**
	 * The logger is named after the concrete subclass, because getClass() is evaluated on the
	 * instance.
	 */
	protected Log log = LogFactory.getLog(getClass());

	protected String aim;

	public DefaultCommandContextCloseListener(String aim) {
		this.aim = aim;
	}

	@Override
	public void closing(CommandContext commandContext) {
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
	}

	@Override
	public void closed(CommandContext commandContext) {
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
	}

	@Override
	public String toString() {
		// For example, aim "x" in class a.B gives "a.B[x]".
		return getClass().getName() + "[" + aim + "]";
	}

}
