/*
 * Continues a wait task when its event subscription fires. This happens only if the execution
 * still sits on the subscribed activity and either the event or a condition matches. It then plans
 * the execution asynchronously and deletes the subscription.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class WaitEventHandler extends AbstractEventHandler {

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		logger.debug(String.format("WaitEventHandler handleEvent... %s %s", eventSubscription.getId(), payload));
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		// A subscription for any other activity is ignored, and it stays in place.
		if (!eventSubscription.getActivityId().equals(execution.getCurrentActivityId())) {
			logger.debug(String.format("当前节点为 %s，与 EventSubscriptionEntity中节点 %s 不一致，可能被跳转，不做任何处理！",execution.getCurrentActivityId(),eventSubscription.getActivityId()));
			return;
		}
		// The cast assumes the current element is a WaitTask; any other element throws
		// ClassCastException.
		WaitTask waitTask = (WaitTask) execution.getCurrentFlowElement();
		Object arg = null;
		Map<String, Object> data = null;
		String variableKey = WaitEventUtil.getEventParamsVariableKey(waitTask);
		if (payload instanceof Map) {
			data = (Map<String, Object>) payload;
			if (data != null) {
				// Removing params changes the payload map itself, so the condition check below
				// sees the data without that entry.
				arg = data.remove("params");
				if (arg != null) {
					execution.getProcessInstance().setTransientVariable(variableKey, arg);
				}
			}
		}
		final String evtNumber = (String) execution.getVariable("eventNumber");
		// Proceeds when the eventNumber variable matches the configured event, ignoring case, or
		// else when an event condition holds; a null variable never matches. If neither holds, the
		// subscription is kept.
		if (!waitTask.getTimingModel().getEvent().equalsIgnoreCase(evtNumber)
				&& !WaitEventUtil.hasTrueEventCondition(waitTask, execution, data)) {
			logger.debug(String.format("条件不满足！ Execution: %s  WaitTask: %s", execution.getId(), waitTask.getId()));
			return;
		}
		// 删除事件，继续
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// Deletion comes after planning and happens only on this path.
		taskHelper.planExecutionOperationAsync(commandContext, execution);
		logger.debug("WaitEventHandler delete handled EventSubscription...");
		commandContext.getEventSubscriptionEntityManager().delete(eventSubscription.getId());
	}

	@Override
	public String getEventHandlerType() {
		return "waitevent";
	}

}
