/*
 * Invocation that wraps a task listener and the task it is called for; the invocation type picks
 * which listener method runs, and the listener is reported as the target.
 */
package kd.bos.workflow.engine.impl.delegate.invocation;

import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 调用任务监听：撤回时调用 notifyByWithdraw，判断能否撤回时调用 canWithdraw（结果为调用结果），其余调用 notify。
 */
public class TaskListenerInvocation extends DelegateInvocation {

	protected final TaskListener executionListenerInstance;
	protected final TaskEntity delegateTask;
	protected final TaskListenerInvocationType invocationType;

	public TaskListenerInvocation(TaskListener executionListenerInstance, TaskEntity delegateTask, TaskListenerInvocationType invocationType) {
		this.executionListenerInstance = executionListenerInstance;
		this.delegateTask = delegateTask;
		this.invocationType = invocationType;
	}

	@Override
	protected void invoke() {
		// Types are compared by identity; any type other than WITHDRAW and CANWITHDRAW, including
		// null, falls through to notify.
		if (invocationType == TaskListenerInvocationType.WITHDRAW) {
			executionListenerInstance.notifyByWithdraw(delegateTask);
		} else if (invocationType == TaskListenerInvocationType.CANWITHDRAW) {
			// Only this branch sets a result, which is read through getInvocationResult after
			// proceed.
			invocationResult = executionListenerInstance.canWithdraw(delegateTask);
		} else {
			executionListenerInstance.notify(delegateTask);
		}
	}

	@Override
	public Object getTarget() {
		return executionListenerInstance;
	}

}
