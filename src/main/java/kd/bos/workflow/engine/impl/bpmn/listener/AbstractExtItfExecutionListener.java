/*
 * Turns execution-listener and task-listener callbacks into external interface calls. The
 * interface identifier comes from the implementation FixedValue, evaluated against the current
 * execution or task. Each callback chooses an ExtItfCallerType (listener, withdraw, can-withdraw
 * or after-handle) and hands it, with the identifier and context, to ExternalInterfaceUtil.
 * setImplementation must be called before any callback, because every path dereferences the
 * implementation.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.el.FixedValue;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 调用外部接口监听器, 支持ExecutionListener、TaskListener
 *
 */
public abstract class AbstractExtItfExecutionListener implements ExecutionListener, TaskListener {

	private static final long serialVersionUID = 1L;

	private FixedValue implementation;

	public FixedValue getImplementation() {
		return implementation;
	}

	public void setImplementation(FixedValue implementation) {
		this.implementation = implementation;
	}

	@Override
	public void notify(AgentExecution execution) {
		execute(ExtItfCallerType.LISTENER, execution);
	}

	@Override
	public void notifyByWithdraw(AgentExecution execution) {
		execute(ExtItfCallerType.LISTENER_WITHDRAW, execution);
	}

	@Override
	public void notify(AgentTask task) {
		// For task events, the task's event name is copied onto the execution when it is an
		// ExecutionEntity, so the external call can see which task event fired.
		AgentExecution execution = task.getExecution();
		if (execution instanceof ExecutionEntity) {
			((ExecutionEntity) execution).setEventName(task.getEventName());
		}
		execute(ExtItfCallerType.LISTENER, task.getExecution());
	}

	@Override
	public void notifyByWithdraw(AgentTask task) {
		AgentExecution execution = task.getExecution();
		if (execution instanceof ExecutionEntity) {
			((ExecutionEntity) execution).setEventName(task.getEventName());
		}
		execute(ExtItfCallerType.LISTENER_WITHDRAW, task.getExecution());
	}

	@Override
	public boolean canWithdraw(AgentTask task) {

		String impl = (String)getImplementation().getValue((DelegateExecution) task.getExecution());
		// Evaluated against the task's execution, but the call receives a variable scope built
		// from the business key and entity number; the result must be a non-null Boolean or
		// unboxing fails.
		Boolean result = (Boolean)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.LISTENER_CANWITHDRAW, impl,
				new BusinessModelVariableScope(task.getBusinessKey(), task.getEntityNumber()));
		return result.booleanValue();
	}

	@Override
	public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {

		// Here the task itself is the variable scope, so the task must also implement
		// VariableScope for this cast to succeed.
		String impl = (String)getImplementation().getValue((VariableScope) task);
		ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.AFTERHANDLETASK, impl, task, evtName, executeParam);
	}

	/**
	 * 调用外部接口
	 * @param type 类型
	 * @param execution 节点执行处理对象
	 */
	protected void execute(ExtItfCallerType type, AgentExecution execution) {
		// The execution must be a DelegateExecution for this cast; the evaluated implementation
		// string tells ExternalInterfaceUtil which interface to run.
		String impl = (String)getImplementation().getValue((DelegateExecution) execution);
		
		ExternalInterfaceUtil.executeExtItf(type, impl, execution);
	}
}
