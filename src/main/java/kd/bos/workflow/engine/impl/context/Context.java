/*
 * Per-thread stacks of command contexts and engine configurations, so a command run inside another
 * one sees its own context and the outer one returns when it ends. Each set call pushes and each
 * remove call pops, so callers must pair them in nested order. When a stack empties, its
 * ThreadLocal entry is removed, so the thread keeps no empty deque.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.impl.agenda.DefaultActivitiAgenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 当前线程的命令上下文栈与引擎配置栈；嵌套执行命令时逐层入栈、出栈。
 */
public class Context {

	/**
	 * Each thread gets its own deque, created lazily by getStack.
	 */
	protected static ThreadLocal<Deque<CommandContext>> commandContextThreadLocal = new ThreadLocal<>();
	protected static ThreadLocal<Deque<ProcessEngineConfigurationImpl>> processEngineConfigurationStackThreadLocal = new ThreadLocal<>();

	private Context() {
	}

	/**
	 * 当前线程正在执行的命令上下文，不在命令中时为 null。
	 */
	public static CommandContext getCommandContext() {
		Deque<CommandContext> stack = getStack(commandContextThreadLocal);
		if (stack.isEmpty()) {
			return null;
		}
		// peek returns the innermost, most recently pushed context.
		return stack.peek();
	}

	public static void setCommandContext(CommandContext commandContext) {
		getStack(commandContextThreadLocal).push(commandContext);
	}

	public static void removeCommandContext() {
		Deque<CommandContext> stack = getStack(commandContextThreadLocal);
		// ArrayDeque.pop throws NoSuchElementException on an empty stack, so a remove without a
		// matching set fails.
		stack.pop();
		if (stack.isEmpty()) {
			commandContextThreadLocal.remove();
		}
	}

	public static DefaultActivitiAgenda getAgenda() {
		// With no active command, getCommandContext returns null and this call throws
		// NullPointerException.
		return getCommandContext().getAgenda();
	}

	/**
	 * 当前线程的引擎配置，不在命令中时为 null。
	 */
	public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		Deque<ProcessEngineConfigurationImpl> stack = getStack(processEngineConfigurationStackThreadLocal);
		if (stack.isEmpty()) {
			return null;
		}
		return stack.peek();
	}

	public static void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		getStack(processEngineConfigurationStackThreadLocal).push(processEngineConfiguration);
	}

	public static void removeProcessEngineConfiguration() {
		Deque<ProcessEngineConfigurationImpl> stack = getStack(processEngineConfigurationStackThreadLocal);
		stack.pop();
		if (stack.isEmpty()) {
			processEngineConfigurationStackThreadLocal.remove();
		}
	}

	/**
	 * Creates and stores a deque on first use, so getters on a fresh thread see an empty stack
	 * instead of null.
	 */
	protected static <T> Deque<T> getStack(ThreadLocal<Deque<T>> threadLocal) {
		Deque<T> stack = threadLocal.get();
		if (stack == null) {
			stack = new ArrayDeque<T>();
			threadLocal.set(stack);
		}
		return stack;
	}

}
