/*
 * Declares four callbacks that each receive the command context at a different point of its close,
 * in the phases the Javadoc lists; DefaultCommandContextCloseListener gives empty bodies for all
 * of them.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令上下文关闭时的回调。
 * <ul>
 * <li>closing：会话刷新之前</li>
 * <li>afterSessionsFlush：会话刷新之后、关闭之前</li>
 * <li>closed：会话全部关闭之后（事务已提交）</li>
 * <li>closeFailure：命令或关闭过程出错时</li>
 * </ul>
 */
public interface CommandContextCloseListener {

	void closing(CommandContext commandContext);

	void afterSessionsFlush(CommandContext commandContext);

	void closed(CommandContext commandContext);

	void closeFailure(CommandContext commandContext);

}
