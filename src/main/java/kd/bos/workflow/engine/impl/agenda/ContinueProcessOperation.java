/*
 * Moves an execution on from the element it currently stands on, inside a trace span. A sequence
 * flow writes its history, runs its listeners, moves the execution to the target and plans either
 * a bill conversion or another continue operation. A flow node runs the process start listeners if
 * it is the first node, swaps in a scope execution for an embedded subprocess, and then runs its
 * behaviour through the multi-instance, synchronous or asynchronous path. Callbacks added to the
 * callbacks list during the operation run in list order once the element has been handled.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.callback.IOperationCallback;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 让执行实例在当前元素上继续：在连线上则转到目标节点（连线配置了单据关系时先做单据转换），
 * 在节点上则记录活动开始、执行开始监听与边界事件，再同步或以异步作业执行节点行为。
 * 本操作执行期间登记的回调在操作结束后依次执行。
 */
public class ContinueProcessOperation extends AbstractOperation {

	private static final Log logger = LogFactory.getLog(ContinueProcessOperation.class);

	/**
	 * Set by planContinueProcessSynchronousOperation; a node marked asynchronous then runs its
	 * behaviour in this command instead of becoming a job.
	 */
	protected boolean forceSynchronousOperation;
	/**
	 * When true, no boundary event children are created for the node, in either the plain or the
	 * multi-instance path.
	 */
	protected boolean inCompensation;
	/** 单据转换已处理过（由单据转换操作继续时），不再转换 */
	protected boolean skipConversion;
	/**
	 * In this class the flag is read only for the debug line in run.
	 */
	protected boolean manualConversion;
	/**
	 * A per-instance list, so each operation starts with no callbacks; others add to it through
	 * getCallbacks.
	 */
	protected List<IOperationCallback> callbacks = new ArrayList<IOperationCallback>();

	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution) {
		this(commandContext, execution, false, false);
	}

	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution,
			boolean forceSynchronousOperation, boolean inCompensation) {
		this(commandContext, execution, forceSynchronousOperation, inCompensation, false, false);
	}

	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution,
			boolean forceSynchronousOperation, boolean inCompensation, boolean skipConversion, boolean manualConversion) {
		super(commandContext, execution);
		this.forceSynchronousOperation = forceSynchronousOperation;
		this.inCompensation = inCompensation;
		this.skipConversion = skipConversion;
		this.manualConversion = manualConversion;
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		// Checked before the trace span opens, because the span tag is built from the element id.
		if (currentFlowElement == null) {
			throw new WFException(WFErrorCode.engineError(), String.format("no current flow element found for execution [%s]", execution.getId()));
		}
		try (TraceSpan tracer = Tracer.create(WfTracerHelper.PROCESSFLOW, WfTracerHelper.wrapTagValue("ContinueProcessOperation", currentFlowElement.getId()));) {
			logger.debug(String.format("ContinueProcessOperation[%s],execution[%s],manualConversion[%s]", currentFlowElement.getId(), execution.getId(), manualConversion));
			if (currentFlowElement instanceof FlowNode) {
				continueThroughFlowNode((FlowNode) currentFlowElement);
			} else if (currentFlowElement instanceof SequenceFlow) {
				continueThroughSequenceFlow((SequenceFlow) currentFlowElement);
			} else {
				throw new WFException(WFErrorCode.engineError(), String.format("invalid current flow element [%s] for execution [%s]", currentFlowElement.getId(), execution.getId()));
			}
			// Callbacks run only after the element was handled without an exception, in insertion
			// order; an exception from one callback stops the rest.
			for (IOperationCallback callback : callbacks) {
				callback.callback(commandContext);
			}
		}
	}

	protected void executeProcessStartExecutionListeners() {
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		// The process start listeners run against the parent of the current execution, not the
		// execution itself.
		executeExecutionListeners(process, execution.getParent(), "start");
	}

	protected void continueThroughFlowNode(FlowNode flowNode) {
		// 流程的第一个节点：先执行流程的开始监听
		if (flowNode.getIncomingFlows() != null && flowNode.getIncomingFlows().isEmpty() && flowNode.getSubProcess() == null) {
			// Counts as the first node only when the incoming list is non-null and empty and the
			// node is outside any subprocess; a null incoming list does not trigger the process
			// start listeners.
			executeProcessStartExecutionListeners();
		}

		// 嵌入子流程：建一个子流程范围的执行实例来走子流程内的节点
		if (flowNode instanceof SubProcess) {
			// The swap happens before a path is chosen, so every later step of this operation
			// works on the new subprocess-scope execution.
			createChildExecutionForSubProcess((SubProcess) flowNode);
		}

		// A node with loop characteristics takes the multi-instance path without checking the
		// asynchronous flag or forceSynchronousOperation.
		if (flowNode instanceof Activity && ((Activity) flowNode).getLoopCharacteristics() != null) {
			executeMultiInstanceSynchronous(flowNode);
		} else if (forceSynchronousOperation || !flowNode.isAsynchronous()) {
			executeSynchronous(flowNode);
		} else {
			executeAsynchronous(flowNode);
		}
	}

	protected void createChildExecutionForSubProcess(SubProcess subProcess) {
		// The new execution hangs under the nearest scope ancestor, not under the current
		// execution, which is deleted below; it keeps the same activity-instance id.
		ExecutionEntity parentScopeExecution = findFirstParentScopeExecution(execution);
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		ExecutionEntity subProcessExecution = executionEntityManager.createChildExecution(parentScopeExecution);
		subProcessExecution.setCurrentFlowElement(subProcess);
		subProcessExecution.setCurrentActInstId(execution.getCurrentActInstId());
		subProcessExecution.setScope(true);
		// The old execution is deleted with no reason and the field is reassigned, so the
		// behaviour and any follow-up operations receive the subprocess execution.
		executionEntityManager.deleteExecutionAndRelatedData(execution, null, false);
		execution = subProcessExecution;
	}

	protected void executeSynchronous(FlowNode flowNode) {
		// For a plain node the history start is recorded before the node's start listeners run.
		commandContext.getHistoryManager().recordActivityStart(execution);

		// 节点开始监听
		if (flowNode.getExecutionListeners() != null && !flowNode.getExecutionListeners().isEmpty()) {
			executeExecutionListeners(flowNode, "start");
		}
		// enterBoundaryError is inherited state; when it is set at this point, the boundary events
		// and the behaviour are skipped for this pass.
		if (enterBoundaryError) {
			return;
		}

		// 边界事件（子流程的边界事件由子流程行为处理）
		if (!inCompensation && flowNode instanceof Activity) {
			List<BoundaryEvent> boundaryEvents = ((Activity) flowNode).getBoundaryEvents();
			if (boundaryEvents != null && !boundaryEvents.isEmpty()) {
				// Boundary event children are created under the node's execution before its
				// behaviour executes.
				executeBoundaryEvents(boundaryEvents, execution);
			}
		}

		ActivityBehavior activityBehavior = (ActivityBehavior) flowNode.getBehavior();
		if (activityBehavior != null) {
			executeActivityBehavior(activityBehavior, flowNode);
		} else {
			logger.debug(String.format("No activityBehavior on activity '%s' with execution %s", flowNode.getId(), execution.getId()));
			// A node without a behaviour passes straight through: its outgoing flows are planned
			// with their conditions evaluated.
			Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(execution, true);
		}
	}

	protected void executeAsynchronous(FlowNode flowNode) {
		// Nothing else happens in this command; the job carries the execution and the node's
		// exclusive flag.
		JobEntity job = commandContext.getJobManager().createAsyncContinuationJob(execution, flowNode.isExclusive());
		commandContext.getJobManager().scheduleAsyncJob(job);
	}

	protected void executeMultiInstanceSynchronous(FlowNode flowNode) {
		// 多实例的开始监听只在多实例根上执行
		if (flowNode.getExecutionListeners() != null && !flowNode.getExecutionListeners().isEmpty()) {
			// Unlike executeSynchronous, no activity start is recorded in this method before the
			// listeners run.
			executeExecutionListeners(flowNode, "start");
		}
		if (enterBoundaryError) {
			return;
		}
		if (!inCompensation && flowNode instanceof Activity) {
			List<BoundaryEvent> boundaryEvents = ((Activity) flowNode).getBoundaryEvents();
			if (boundaryEvents != null && !boundaryEvents.isEmpty()) {
				executeBoundaryEvents(boundaryEvents, execution);
			}
		}

		ActivityBehavior activityBehavior = (ActivityBehavior) flowNode.getBehavior();
		if (activityBehavior != null) {
			executeActivityBehavior(activityBehavior, flowNode);
		} else {
			// A multi-instance node without a behaviour is rejected, whereas a plain node without
			// one falls through to its outgoing flows.
			throw new WFException(WFErrorCode.engineError(), String.format("Expected an activity behavior in flow node %s", flowNode.getId()));
		}
	}

	protected void executeActivityBehavior(ActivityBehavior activityBehavior, FlowNode flowNode) {
		logger.debug(String.format("Executing activityBehavior %s on activity '%s' with execution %s", activityBehavior.getClass(), flowNode.getId(), execution.getId()));
		// The event is built only when the dispatcher is enabled, and it is always sent before the
		// behaviour executes.
		if (commandContext.getEventDispatcher().isEnabled()) {
			commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityEvent(ActivitiEventType.ACTIVITY_STARTED,
					flowNode.getId(), flowNode.getName(), execution.getId(), execution.getProcessInstanceId(),
					execution.getProcessDefinitionId(), execution.getBusinessKey(), flowNode));
		}
		activityBehavior.execute(execution);
	}

	/**
	 * 经过连线：执行连线监听，转到目标节点；连线配置了单据关系（且未转换过）时，交给单据转换操作决定目标单及后续执行实例。
	 */
	protected void continueThroughSequenceFlow(SequenceFlow sequenceFlow) {
		// skipConversion is set when this operation continues after a bill conversion, so in that
		// case the flow gets no history start or end from this method.
		if (!skipConversion) {
			commandContext.getHistoryManager().recordActivityStart(execution);
		}
		if (sequenceFlow.getExecutionListeners() != null && !sequenceFlow.getExecutionListeners().isEmpty()) {
			// The three phases run back to back in the order start, take, end, and only when the
			// flow has listeners.
			executeExecutionListeners(sequenceFlow, "start");
			executeExecutionListeners(sequenceFlow, "take");
			executeExecutionListeners(sequenceFlow, "end");
		}
		if (!skipConversion) {
			commandContext.getHistoryManager().recordActivityEnd(execution, null);
		}

		FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
		// The execution is moved onto the target before either follow-up is planned, so both the
		// conversion and the continue operation start from the target element.
		execution.setCurrentFlowElement(targetFlowElement);
		// Conversion needs a bill relationship, a target that is a flow node and no earlier
		// conversion; in any other case the execution simply continues.
		if (!skipConversion && sequenceFlow.getBillRelationshipModel() != null && targetFlowElement instanceof FlowNode) {
			// 执行实例已在目标节点上，当前活动实例仍是这条连线
			logger.debug(String.format("Sequence flow '%s' has bill relation, converting execution %s", sequenceFlow.getId(), execution.getId()));
			// The flow id is passed as the incoming flow, and the return means this method plans
			// no continue operation of its own.
			Context.getAgenda().planExecutionConvertOperation(execution, sequenceFlow.getId());
			return;
		}
		logger.debug(String.format("Sequence flow '%s' encountered. Continuing process by following it using execution %s", sequenceFlow.getId(), execution.getId()));
		Context.getAgenda().planContinueProcessOperation(execution);
	}

	/**
	 * 为每个边界事件建一个子执行实例并执行其行为；补偿边界事件不在此激活。
	 */
	protected void executeBoundaryEvents(Collection<BoundaryEvent> boundaryEvents, ExecutionEntity execution) {
		for (BoundaryEvent boundaryEvent : boundaryEvents) {
			// Events with no definitions are skipped, as are events whose first definition is a
			// compensation; only the first definition is examined.
			if (boundaryEvent.getEventDefinitions() == null || boundaryEvent.getEventDefinitions().isEmpty()
					|| (boundaryEvent.getEventDefinitions().get(0) instanceof CompensateEventDefinition)) {
				continue;
			}
			ExecutionEntity childExecutionEntity = commandContext.getExecutionEntityManager().createChildExecution(execution);
			childExecutionEntity.setCurrentFlowElement(boundaryEvent);
			// Each child is marked non-scope, and the event's behaviour runs on it at once, inside
			// this command.
			childExecutionEntity.setScope(false);

			ActivityBehavior boundaryEventBehavior = (ActivityBehavior) boundaryEvent.getBehavior();
			logger.debug(String.format("Executing boundary event activityBehavior %s with execution %s", boundaryEventBehavior.getClass(), childExecutionEntity.getId()));
			boundaryEventBehavior.execute(childExecutionEntity);
		}
	}

	/**
	 * 本操作结束后要执行的回调，如节点内的自动审批。
	 */
	public List<IOperationCallback> getCallbacks() {
		// The live list is returned, so callers add to it directly and the callbacks run at the
		// end of run.
		return callbacks;
	}

}
