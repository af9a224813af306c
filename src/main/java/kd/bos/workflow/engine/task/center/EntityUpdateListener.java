/*
 * Handles entity update events by copying changed attributes, held on each entity as a map of
 * modify records, onto related rows. Task changes go to identity links and handle logs, identity
 * link changes go to handle logs matched by task and user, and historic task changes go to
 * comments and handle logs. Historic tasks of no-code flows also push their handle state and
 * execution type onto their detail logs. Async to-do jobs are mirrored into the message log with
 * the updated event code.
 */
package kd.bos.workflow.engine.task.center;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

public class EntityUpdateListener implements ActivitiEventListener {

	// propagates modified attributes of updated entities to related records
	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			ActivitiEventType eventType = activitiEvent.getType();

			if (entity instanceof IdentityLinkEntity) {

				IdentityLinkEntity identityLinkEntity = (IdentityLinkEntity) entity;

				// An empty record map means nothing changed, so neither summary nor handle log
				// work runs.
				if (identityLinkEntity.getAttributesModifyRecords().isEmpty()) {
					return;
				}

				// A shallow copy, so the managers receive their own map rather than the entity's
				// map.
				Map<String, AttributeModifyRecord> records = new HashMap<String, AttributeModifyRecord>(
						identityLinkEntity.getAttributesModifyRecords());

				MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();

				service.gatherQuantitySummaryInfosFromIdentityLink(identityLinkEntity, eventType);

				CommandContext commandContext = Context.getCommandContext();
				if (commandContext != null) {
					commandContext.getTaskHandleLogEntityManager().updateTaskHandleByTaskIdAndUserId(records,
							identityLinkEntity.getTaskId(), identityLinkEntity.getUserId());
				}

			} else if (entity instanceof HistoricTaskInstanceEntity) {
				CommandContext commandContext = Context.getCommandContext();
				HistoricTaskInstanceEntity historicTaskInstance = ((HistoricTaskInstanceEntity) entity);
				// Without a command context nothing is written, not even the detail logs.
				if(commandContext == null) {
					return;
				}
				// Sits before the empty-records check, so detail logs of no-code flows are
				// refreshed even when no attribute was recorded as modified.
				if (ModelType.NoCodeFlow.name().equalsIgnoreCase(historicTaskInstance.getProcessType())) {
					List<DetailLogEntity> detailLogs = commandContext.getDetailLogEntityManager()
							.findDetailLogsByTaskId(historicTaskInstance.getId());
					detailLogs.forEach(detailLog -> {
						detailLog.setHandleState(historicTaskInstance.getHandleState());
						detailLog.setExecutionType(historicTaskInstance.getExecutionType());
						commandContext.getDetailLogEntityManager().update(detailLog);
					});
				}
				if (historicTaskInstance.getAttributesModifyRecords().isEmpty()) {
					return;
				}

				Map<String, AttributeModifyRecord> records = new HashMap<String, AttributeModifyRecord>(
						historicTaskInstance.getAttributesModifyRecords());
				// Comments are updated first, then handle logs, both keyed by the historic task id
				// with the same records.
				commandContext.getCommentEntityManager().updateCommentByHisTask(records, historicTaskInstance.getId());

				commandContext.getTaskHandleLogEntityManager().updateTaskHandleByTaskId(records,
						historicTaskInstance.getId());

			} else if (entity instanceof TaskEntity) {
				TaskEntity taskEntity = (TaskEntity) entity;

				if (taskEntity.getAttributesModifyRecords().isEmpty()) {
					return;
				}

				Map<String, AttributeModifyRecord> records = new HashMap<String, AttributeModifyRecord>(
						taskEntity.getAttributesModifyRecords());

				CommandContext commandContext = Context.getCommandContext();
				// Without a command context the recorded changes are not propagated.
				if (commandContext != null) {
					commandContext.getIdentityLinkEntityManager().updateIdentityLinksByTaskId(records,
							taskEntity.getId());
					commandContext.getTaskHandleLogEntityManager().updateTaskHandleByTaskId(records, taskEntity.getId());
				}

			} else if(entity instanceof JobEntity) {
				JobEntity jobEntity = (JobEntity)entity;
				// Compared ignoring case; other handler types are not mirrored.
				if("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
					IWorkflowCoreService workflowService = ServiceFactory.getService(IWorkflowCoreService.class);
					MessageLogService messageService = workflowService.getService(MessageLogService.class);
					messageService.createOrUpdateTaskJobFromEntity(jobEntity,ActivitiEventType.ENTITY_UPDATED.getCode());
				}
			}
		}
	}

	@Override
	public boolean isFailOnException() {
		// Reports that exceptions thrown here should not fail the update operation that raised the
		// event.
		return false;
	}
}
