/*
 * Resumes a waiting execution when its wait-actions subscription fires. It loads the subscribed
 * execution and its parent and flags the execution with a transient variable. It then does one of
 * three things: triggers the execution, drops the event, or plans a convert operation along a
 * sequence flow. The choice depends on whether both executions sit on the same activity, and on
 * whether the child activity's target entity numbers are all contained in the parent's.
 */
package kd.bos.workflow.engine.impl.event;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class WaitActionsEventHandler extends AbstractEventHandler {

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		logger.debug(String.format("WaitActionsEventHandler handleEvent... %s %s", eventSubscription.getId(), payload));

		// 事件节点所在执行实例
		ExecutionEntity execution = commandContext.getExecutionEntityManager()
				.findById(eventSubscription.getExecutionId());
		// 流程发起的执行实例
		ExecutionEntity billExecution = execution.getParent();
		String executionActId = execution.getActivityId();
		String billExecutionActId = billExecution.getActivityId();
		// The flag is set on every path before any operation is planned, including the path that
		// drops the event.
		execution.setTransientVariable(VariableConstants.SATISFIESWAITACTIONSCONDITION, true);
		logger.debug(String.format("WaitActionsEventHandler handleEvent... executionActId: %s billExecutionActId: %s",
				executionActId, billExecutionActId));
		// When child and parent are on the same activity, the execution is triggered directly and
		// the BPMN model is never loaded.
		if (executionActId.equals(billExecutionActId)) {
			commandContext.getAgenda().planTriggerExecutionOperation(execution);
		}
		// 意味着流程有分支
		else {
			FlowElement childExecEleemnt;
			FlowElement billExecEleemnt;
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
					execution.getSchemeId(), execution.getProcessInstanceId());
			childExecEleemnt = bpmnModel.getFlowElement(execution.getActivityId());
			billExecEleemnt = bpmnModel.getFlowElement(billExecution.getActivityId());
			final Set<String> childExecutionEntities = BpmnModelUtil.getTargetEntityNumber(childExecEleemnt);
			final Set<String> billExecutionEntities = BpmnModelUtil.getTargetEntityNumber(billExecEleemnt);
			logger.debug(
					String.format("WaitActionsEventHandler handleEvent... childExecEntities: %s billExecEntities: %s",
							childExecutionEntities, billExecutionEntities));

			// 判断并联分支的执行实体是否与主分支的执行实体一样
			if (Sets.difference(childExecutionEntities, billExecutionEntities).isEmpty()) {
				// The test is containment, not equality: child targets {A} against parent targets
				// {A, B} give an empty difference and land here. Only a subscription registered on
				// the execution's current activity triggers it; any other subscription is logged
				// and dropped.
				if (eventSubscription.getActivityId().equals(executionActId)) {
					logger.debug(String.format(
							"trigger. executionActId: %s, billExecActId: %s, executionId: %s, businessKey: %s, event: %s",
							executionActId, billExecutionActId, execution.getId(), execution.getBusinessKey(),
							eventSubscription.getEventName()));
					commandContext.getAgenda().planTriggerExecutionOperation(execution);
				} else {
					logger.debug(String.format("Entity consistency, discard.  evtSubScrId: %s",
							eventSubscription.getId()));
				}
				
			} else {
				// The child targets an entity the parent does not, so the execution is converted
				// along a sequence flow instead of being triggered.
				HistoricActivityInstanceEntityManager actInstManager = commandContext
						.getHistoricActivityInstanceEntityManager();
				HistoricActivityInstanceEntity actInst = actInstManager.findById(execution.getCurrentActInstId());
				String sequenceFlowId = actInst.getActivityId();
				// If the current historic instance is itself a SequenceFlow, its activity id is
				// used. Otherwise the id comes from the instance found by the source element id
				// under the activityId key.
				if (!"SequenceFlow".equals(actInst.getActivityType())) {
					HistoricActivityInstanceEntity sequenceActInst = actInstManager.findById(actInst.getSourceElementId(), "activityId");
					sequenceFlowId = sequenceActInst.getActivityId();
				} 
				commandContext.getAgenda().planExecutionConvertOperation(execution, sequenceFlowId);
			}
		}
	}

	@Override
	public String getEventHandlerType() {
		return "waitactions";
	}

}
