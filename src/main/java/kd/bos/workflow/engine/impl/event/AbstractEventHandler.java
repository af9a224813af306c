/*
 * Shared event handling for subscriptions. A subscription without an execution but with a
 * definition starts a new instance at its activity. Otherwise the payload becomes variables of the
 * subscribed execution, and the agenda is asked to trigger that execution. Only a Map payload is
 * used; any other payload is ignored, and subclasses supply the event type.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 事件订阅处理器基类：事件到达时把负载（Map）设为执行实例变量，再触发订阅所在的执行实例继续；
 * 启动订阅（有流程定义、无执行实例）则在订阅的节点上启动流程实例，负载作为流程变量。
 */
public abstract class AbstractEventHandler implements EventHandler {

	protected static Log logger = LogFactory.getLog(AbstractEventHandler.class);

	@Override
	@SuppressWarnings("unchecked")
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		// Both tests must hold, so a subscription that has an execution always resumes that
		// execution, even if it also names a definition.
		if (WfUtils.isEmpty(eventSubscription.getExecutionId()) && WfUtils.isNotEmpty(eventSubscription.getProcessDefinitionId())) {
			// A non-Map payload is passed on as null, which leaves the new instance without a
			// business key or variables from the event.
			startProcessInstance(eventSubscription, payload instanceof Map ? (Map<String, Object>) payload : null, commandContext);
			return;
		}
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		if (payload instanceof Map) {
			execution.setVariables((Map<String, Object>) payload);
		}
		// Context.getAgenda reads this thread's current command context, so this must run inside a
		// command; the trigger is only planned here and runs later.
		Context.getAgenda().planTriggerExecutionOperation(execution);
	}

	protected void startProcessInstance(EventSubscriptionEntity eventSubscription, Map<String, Object> variables, CommandContext commandContext) {
		ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(eventSubscription.getProcessDefinitionId());
		Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId(), null);
		// The business key is taken from the payload under the BUSINESSKEY name and cast to
		// String, so a value of another type there throws ClassCastException.
		String businessKey = variables == null ? null : (String) variables.get(VariableConstants.BUSINESSKEY);
		// The instance starts at the subscription's activity instead of the process start, with
		// the payload as its variables.
		commandContext.getProcessEngineConfiguration().getProcessInstanceHelper().createAndStartProcessInstanceWithInitialFlowElement(processDefinition,
				businessKey, null, process.getFlowElement(eventSubscription.getActivityId(), true), process, variables, null, true);
	}

}
