/*
 * Handles entity events whose entity is a Map of Long values. It reads taskId and ownerId, deletes
 * the "pass" rule-task relations for that task and the owner id (given as a string), then creates
 * and schedules one withdraw-transfer job built from the same map. Other events and entities are
 * ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class TaskTransferWithdrawListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			if (entity instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Long> param = (Map<String, Long>) entity;
				Long taskId = param.get("taskId");
				Long ownerId = param.get("ownerId");
				CommandContext commandContext = Context.getCommandContext();
				// The relations are deleted in the current command context before the job is
				// created and scheduled.
				commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "pass",
						String.valueOf(ownerId));
				JobEntity job = commandContext.getJobManager().createWithdrawTaskTransferHandler(param);
				commandContext.getJobManager().scheduleAsyncJob(job);
			}
		}
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

}
