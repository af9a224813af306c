/*
 * Reacts to an activity entering a boundary error. It deactivates every task found for the event's
 * process instance and saves each one through the task manager. It then stores the activity id as
 * a local variable on the process instance execution. It needs an open command context, because
 * both the task manager and the execution manager are taken from it.
 */
package kd.bos.workflow.engine.runtime;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiActivityEventImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

/**
 * 进入边界错误事件监听
 *
 */
public class EnterBoundaryErrorListener implements ActivitiEventListener {
	@Override
	public void onEvent(ActivitiEvent event) {
		Long proInstId = event.getProcessInstanceId();
		// 停用当前运行的任务
		TaskEntityManager taskMgr = Context.getCommandContext().getTaskEntityManager();
		List<TaskEntity> tasks = taskMgr.findTasksByProcessInstanceId(proInstId);
		for (TaskEntity t : tasks) {
			t.setActive(false);
			taskMgr.update(t);
		}
		// 将进入边界错误的节点id存为流程实例的本地变量
		ExecutionEntity proinst = Context.getCommandContext().getExecutionEntityManager().findById(proInstId);
		// The cast requires the event to be an ActivitiActivityEventImpl; any other event type
		// throws ClassCastException here, after the tasks have already been updated.
		proinst.setVariableLocal(VariableConstants.ENTER_BOUNDARYERROR_NODEID,
				((ActivitiActivityEventImpl) event).getActivityId());
	}

	/**
	 * Returning false tells the event dispatcher that an exception from this listener should not
	 * fail the surrounding operation.
	 */
	@Override
	public boolean isFailOnException() {
		return false;
	}
}
