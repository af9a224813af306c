/*
 * A unit of work held by a command context, with operations to flush, to flush logs and to close.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令上下文内的会话（数据库会话、实体缓存等），随命令上下文一起刷新、关闭。
 */
public interface Session {

	void flush();

	void flushLog();

	void close();

}
