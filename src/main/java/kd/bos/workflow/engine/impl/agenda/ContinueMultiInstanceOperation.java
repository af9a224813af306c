/*
 * Continues one multi-instance execution on its current flow node. run requires the current
 * element to be a FlowNode. It then either runs the node's behaviour within the current command
 * or, when the node is marked asynchronous and synchronous running was not forced, schedules an
 * async continuation job in its place. The synchronous path runs the node's start listeners before
 * recording the activity start, dispatches ACTIVITY_STARTED when the dispatcher is enabled, and
 * then executes the behaviour against this execution.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 多实例节点的单个实例继续：记录活动开始并执行节点行为（多实例行为对实例执行实例执行内层行为），节点为异步时改为异步作业。
 */
public class ContinueMultiInstanceOperation extends AbstractOperation {

	private static final Log logger = LogFactory.getLog(ContinueMultiInstanceOperation.class);

	/**
	 * When true, the node's asynchronous flag is ignored and the behaviour always runs in the
	 * current command; the two-argument constructor passes false.
	 */
	protected boolean forceSynchronousOperation;

	public ContinueMultiInstanceOperation(CommandContext commandContext, ExecutionEntity execution) {
		this(commandContext, execution, false);
	}

	public ContinueMultiInstanceOperation(CommandContext commandContext, ExecutionEntity execution, boolean forceSynchronousOperation) {
		super(commandContext, execution);
		this.forceSynchronousOperation = forceSynchronousOperation;
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		if (currentFlowElement instanceof FlowNode) {
			FlowNode flowNode = (FlowNode) currentFlowElement;
			if (forceSynchronousOperation || !flowNode.isAsynchronous()) {
				executeSynchronous(flowNode);
			} else {
				executeAsynchronous(flowNode);
			}
		} else {
			// A null element, a sequence flow or any other non-node element ends up here, because
			// only a flow node carries a behaviour to execute.
			throw new WFException(WFErrorCode.engineError(), String.format("no current flow node found for execution [%s]: %s", execution.getId(), currentFlowElement));
		}
	}

	protected void executeSynchronous(FlowNode flowNode) {
		if (flowNode.getExecutionListeners() != null && !flowNode.getExecutionListeners().isEmpty()) {
			// Start listeners run before the history record here, the reverse of the order
			// ContinueProcessOperation uses for a plain node.
			executeExecutionListeners(flowNode, "start");
		}
		commandContext.getHistoryManager().recordActivityStart(execution);

		ActivityBehavior activityBehavior = (ActivityBehavior) flowNode.getBehavior();
		if (activityBehavior != null) {
			logger.debug(String.format("Executing activityBehavior %s on activity '%s' with execution %s", activityBehavior.getClass(), flowNode.getId(), execution.getId()));
			if (commandContext.getEventDispatcher().isEnabled()) {
				commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityEvent(ActivitiEventType.ACTIVITY_STARTED,
						flowNode.getId(), flowNode.getName(), execution.getId(), execution.getProcessInstanceId(),
						execution.getProcessDefinitionId(), execution.getBusinessKey(), flowNode));
			}
			activityBehavior.execute(execution);
		} else {
			// Without a behaviour this method plans nothing further, so the execution is left
			// standing on the node.
			logger.debug(String.format("No activityBehavior on activity '%s' with execution %s", flowNode.getId(), execution.getId()));
		}
	}

	protected void executeAsynchronous(FlowNode flowNode) {
		// The job takes its exclusive flag from the node, and no listener, history record or
		// behaviour runs in this command.
		JobEntity job = commandContext.getJobManager().createAsyncContinuationJob(execution, flowNode.isExclusive());
		commandContext.getJobManager().scheduleAsyncJob(job);
	}

}
