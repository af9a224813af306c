/*
 * Maps each kind of model element to a new runtime behavior object, with one factory method per
 * kind. Most methods pass the model element, or its event definition, to the behavior constructor,
 * while several ignore their argument. The multi-instance methods pick a subclass from the
 * activity's runtime type. The static warpActivityBehavior lets callers wrap any behavior of a
 * node marked as a join.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AdhocSubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AuditTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoMicroServiceTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BillTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCancelEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCompensateEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryMessageEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundarySignalEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryTimerEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BroadcastTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CompensateTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ErrorEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventBasedGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessErrorStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessMessageStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.IntermediateThrowCompensationEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.JudgeTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.RPATaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TerminateEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WaitTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityParalleMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

/**
 * 默认的节点行为工厂：为每种流程元素创建运行期行为。
 */
public class DefaultActivityBehaviorFactory implements ActivityBehaviorFactory {

	/**
	 * 汇聚节点的行为包进网关包装行为，由它按汇聚规则决定何时执行原行为。
	 */
	public static ActivityBehavior warpActivityBehavior(ActivityBehavior activityBehavior, FlowNode flowNode) {
		// getJoin gives a Boolean object, so it is checked for null before it is unboxed; a node
		// with no join setting counts as not joining.
		if (flowNode.getJoin() != null && flowNode.getJoin()) {
			WarpGatewayActivityBehavior warpGatewayActivityBehavior = new WarpGatewayActivityBehavior(flowNode);
			// The wrapper is built from the node, the original behavior is set inside it, and the
			// wrapper is returned in its place.
			warpGatewayActivityBehavior.setActivityBehavior(activityBehavior);
			return warpGatewayActivityBehavior;
		}
		// For a node that does not join, the caller gets back the very object it passed in.
		return activityBehavior;
	}

	@Override
	public NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent) {
		// The start event is not used, so all none start events share one stateless kind of
		// behavior.
		return new NoneStartEventActivityBehavior();
	}

	@Override
	public TaskActivityBehavior createTaskActivityBehavior(Task task) {
		// The task argument is ignored, so a generic task carries nothing from its model element.
		return new TaskActivityBehavior();
	}

	@Override
	public UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask) {
		// The behavior receives the user task element itself.
		return new UserTaskActivityBehavior(userTask);
	}

	@Override
	public EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway gateway) {
		// The gateway element is not passed on.
		return new EventBasedGatewayActivityBehavior();
	}

	@Override
	public SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess) {
		// Only the plain subprocess goes through here; ad hoc subprocesses get their own behavior
		// from createAdhocSubprocessActivityBehavior.
		return new SubProcessActivityBehavior();
	}

	@Override
	public EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(StartEvent startEvent) {
		// No error code is passed here, unlike the error end event, which takes one from its
		// definition.
		return new EventSubProcessErrorStartEventActivityBehavior();
	}

	@Override
	public EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(StartEvent startEvent,
			MessageEventDefinition messageEventDefinition) {
		// Only the message definition is passed on, not the start event.
		return new EventSubProcessMessageStartEventActivityBehavior(messageEventDefinition);
	}

	@Override
	public AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess) {
		return new AdhocSubProcessActivityBehavior();
	}

	@Override
	public CallActivityBehavior createCallActivityBehavior(CallActivity callActivity) {
		return new CallActivityBehavior(callActivity);
	}

	@Override
	public IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent,
			CompensateEventDefinition compensateEventDefinition) {
		// The throw event and its compensate definition are both handed over.
		return new IntermediateThrowCompensationEventActivityBehavior(throwEvent, compensateEventDefinition);
	}

	@Override
	public NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent) {
		return new NoneEndEventActivityBehavior();
	}

	@Override
	public ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition) {
		// Only the error code is taken from the definition, and a null definition would throw
		// NullPointerException here.
		return new ErrorEndEventActivityBehavior(errorEventDefinition.getErrorCode());
	}

	@Override
	public TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent) {
		return new TerminateEndEventActivityBehavior();
	}

	@Override
	public BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting) {
		// The interrupting flag is the only input used; the boundary event element is ignored.
		return new BoundaryEventActivityBehavior(interrupting);
	}

	@Override
	public BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
		// A cancel boundary event takes no interrupting flag and no boundary event element, only
		// its definition.
		return new BoundaryCancelEventActivityBehavior(cancelEventDefinition);
	}

	@Override
	public BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent,
			TimerEventDefinition timerEventDefinition, boolean interrupting) {
		// The timer definition and the interrupting flag are passed on, but the boundary event is
		// not.
		return new BoundaryTimerEventActivityBehavior(timerEventDefinition, interrupting);
	}

	@Override
	public BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent,
			SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting) {
		// The signal boundary event is the only boundary variant that also gets the Signal object,
		// passed separately from its definition.
		return new BoundarySignalEventActivityBehavior(signalEventDefinition, signal, interrupting);
	}

	@Override
	public BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent,
			MessageEventDefinition messageEventDefinition, boolean interrupting) {
		// The message definition and the interrupting flag are passed on.
		return new BoundaryMessageEventActivityBehavior(messageEventDefinition, interrupting);
	}

	@Override
	public BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent,
			CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
		// The compensate definition and the interrupting flag are passed on, matching the timer
		// and message variants.
		return new BoundaryCompensateEventActivityBehavior(compensateEventDefinition, interrupting);
	}

	@Override
	public YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask notifyTask) {
		// The notify behavior is built from the notify task element.
		return new YunzhijiaNotifyActivityBehavior(notifyTask);
	}

	@Override
	public AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask auditTask) {
		return new AuditTaskActivityBehavior(auditTask);
	}

	@Override
	public YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask) {
		return new YunzhijiaTaskActivityBehavior(yunzhijiaTask);
	}

	@Override
	public AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask autoTask) {
		return new AutoTaskActivityBehavior(autoTask);
	}

	@Override
	public RPATaskActivityBehavior createRPATaskActivityBehavior(RPATask rpaTask) {
		return new RPATaskActivityBehavior(rpaTask);
	}

	@Override
	public WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask waitTask) {
		return new WaitTaskActivityBehavior(waitTask);
	}

	@Override
	public BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
		return new BroadcastTaskActivityBehavior(broadcastTask);
	}

	@Override
	public BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask billTask) {
		return new BillTaskActivityBehavior(billTask);
	}

	/**
	 * 云之家任务、调用活动用各自的并行多实例行为。
	 */
	@Override
	public ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		// The checks use instanceof, so subclasses of these two types also get the special
		// behaviors. For example, a CallActivity marked as parallel multi-instance gets
		// CallActivityParalleMultiInstanceBehavior, while a UserTask falls through to the plain
		// ParallelMultiInstanceBehavior.
		if (activity instanceof YunzhijiaTask) {
			return new YunzhijiaParallelMultiInstanceBehavior(activity, innerActivityBehavior);
		} else if (activity instanceof CallActivity) {
			return new CallActivityParalleMultiInstanceBehavior(activity, innerActivityBehavior);
		}
		return new ParallelMultiInstanceBehavior(activity, innerActivityBehavior);
	}

	@Override
	public SequentialMultiInstanceBehavior createSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		// Only one special case exists here. Call activities get the plain sequential behavior,
		// unlike the parallel case.
		if (activity instanceof YunzhijiaTask) {
			return new YunzhijiaSequentialMultiInstanceBehavior(activity, innerActivityBehavior);
		}
		return new SequentialMultiInstanceBehavior(activity, innerActivityBehavior);
	}

	@Override
	public AutoMicroServiceTaskActivityBehavior createAutoMicroServiceTaskActivityBehavior(AutoMicroServiceTask autoMicroServiceTask) {
		return new AutoMicroServiceTaskActivityBehavior(autoMicroServiceTask);
	}

	@Override
	public CompensateTaskActivityBehavior createCompensateTaskActivityBehavior(CompensateTask compensateTask) {
		return new CompensateTaskActivityBehavior(compensateTask);
	}

	@Override
	public JudgeTaskActivityBehavior createJudgeTaskActivityBehavior(JudgeTask judgeTask) {
		return new JudgeTaskActivityBehavior(judgeTask);
	}

	@Override
	public WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode warpGatewayNode) {
		// This creates the wrapper with no inner behavior set, whereas warpActivityBehavior also
		// sets the wrapped behavior before returning it.
		return new WarpGatewayActivityBehavior(warpGatewayNode);
	}

}
