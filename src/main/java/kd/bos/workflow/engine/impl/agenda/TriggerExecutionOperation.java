/*
 * Resumes an execution that is waiting at a flow node by calling the trigger method of that node's
 * behavior. The current element must be a FlowNode whose behavior implements
 * FlowNodeActivityBehavior. Otherwise a WFException with the engine error code is raised, naming
 * the behavior or the execution id.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.bpmn.behavior.FlowNodeActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 触发处于等待状态的执行实例：调用当前节点行为的 trigger，使其离开等待继续流转。
 */
public class TriggerExecutionOperation extends AbstractOperation {

	public TriggerExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
		super(commandContext, execution);
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		if (currentFlowElement instanceof FlowNode) {
			Object activityBehavior = ((FlowNode) currentFlowElement).getBehavior();
			if (activityBehavior instanceof FlowNodeActivityBehavior) {
				// Only boundary events are wrapped in history records here: the activity start is
				// recorded just before trigger and the end just after. Other nodes are triggered
				// without these records. If trigger throws, no end record is written.
				if (currentFlowElement instanceof BoundaryEvent) {
					commandContext.getHistoryManager().recordActivityStart(execution);
				}
				((FlowNodeActivityBehavior) activityBehavior).trigger(execution, null, null);
				if (currentFlowElement instanceof BoundaryEvent) {
					commandContext.getHistoryManager().recordActivityEnd(execution, null);
				}
			} else {
				throw new WFException(WFErrorCode.engineError(), String.format("Invalid behavior: %s should implement %s",
						activityBehavior, FlowNodeActivityBehavior.class.getName()));
			}
		} else {
			throw new WFException(WFErrorCode.engineError(), String.format("no current flow node found for execution [%s]: %s", execution.getId(), currentFlowElement));
		}
	}

}
