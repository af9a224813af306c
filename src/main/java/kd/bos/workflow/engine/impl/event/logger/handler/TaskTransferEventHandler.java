/*
 * Builds the event-log entry for a task transfer, where the event entity is a handle log rather
 * than the task. The task is reloaded by the log's task id, its common fields are extended with
 * the log's assignee, opinion, owner, type, process ids, business key and bill number, and the
 * entry takes the log id in the task id slot.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class TaskTransferEventHandler extends AbstractTaskEventHandler {

	@Override
	public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

		TaskHandleLogEntity taskLog = (TaskHandleLogEntity) ((ActivitiEntityEvent) event).getEntity();
		// The task is fetched through the command context held by Context rather than the
		// commandContext parameter.
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskLog.getTaskId());
		Map<String, Object> data = handleCommonTaskFields(task);
		putInMapIfNotNull(data, "assigneeid",taskLog.getAssigneeid());
		putInMapIfNotNull(data, "opinion",taskLog.getOpinion());
		putInMapIfNotNull(data, "ownerId",taskLog.getOwnerId());
		// This "type" key holds the log's type and is separate from the formatted entry type set
		// below.
		putInMapIfNotNull(data, "type",taskLog.getType());
		putInMapIfNotNull(data, "processDefinitionId",taskLog.getProcessDefinitionId());
		putInMapIfNotNull(data, "processInstanceId",taskLog.getProcessInstanceId());
		putInMapIfNotNull(data, "businessKey",taskLog.getBusinessKey());
		putInMapIfNotNull(data, "billNo",taskLog.getBillNo());

		EventLogEntryEntity ret = createEventLogEntry(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getExecutionId(), taskLog.getId(), task.getBusinessKey(), data);
		String type = String.format(((ActivitiEntityEvent) event).getType().getName(),
				((ActivitiEntityEvent) event).getType().getCode(), task.getId());
		ret.setType(type);
		ret.setElementId(task.getTaskDefinitionKey());
		return ret;
	}

}
