/*
 * Passes deleted entities to the message count summary service and to the async to-do job log.
 * Identity links, comments, rule task relations and handle logs are handed to the summary service
 * together with the event type. A deleted historic process instance has its applied counts
 * gathered with QuantitySummary.MINUS and written back at once. Async to-do jobs are recorded with
 * the deleted event code, and any other entity is ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * Listener for entity delete events.
 */
public class EntityDeleteListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent event) {
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			ActivitiEventType eventType = activitiEvent.getType();
			
			// Obtained for every entity event, even when no branch uses it.
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
			
			
			if (entity instanceof IdentityLinkEntity) {
				service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
			} else if (entity instanceof CommentEntity) {
				service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
				
			} else if (entity instanceof RuleTaskRelationEntity) {
				service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
			} else if (entity instanceof TaskHandleLogEntity) {
				service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
				
			} else if (entity instanceof HistoricProcessInstanceEntity) {
				// Unlike the other branches, this one both gathers and applies the summary update
				// itself, passing QuantitySummary.MINUS to the gatherer.
				List<QuantitySummaryInfo> quantitySummaryInfos = service
						.gatherQuantitySummaryOfApplyed((HistoricProcessInstanceEntity) entity, QuantitySummary.MINUS);
				service.updateQuantitySummary(quantitySummaryInfos);
			} else if(entity instanceof JobEntity) {
				JobEntity jobEntity = (JobEntity)entity;
				// Compared ignoring case; jobs with any other handler type are not recorded.
				if("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
					IWorkflowCoreService workflowService = ServiceFactory.getService(IWorkflowCoreService.class);
					MessageLogService messageService = workflowService.getService(MessageLogService.class);
					messageService.createOrUpdateTaskJobFromEntity(jobEntity,ActivitiEventType.ENTITY_DELETED.getCode());
				}
			}
		}
	}

	@Override
	public boolean isFailOnException() {
		// Reports that exceptions thrown here should not fail the delete operation that raised the
		// event.
		return false;
	}

}
