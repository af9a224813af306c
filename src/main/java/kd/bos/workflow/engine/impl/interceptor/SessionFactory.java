package kd.bos.workflow.engine.impl.interceptor;

/**
 * 按会话类型为命令上下文创建会话。
 */
public interface SessionFactory {

	Class<?> getSessionType();

	Session openSession(CommandContext commandContext);

}
