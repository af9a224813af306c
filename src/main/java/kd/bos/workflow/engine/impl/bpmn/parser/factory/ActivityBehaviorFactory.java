/*
 * Defines how parsed BPMN model elements are turned into runtime behavior objects, with one
 * creation method per element kind. Callers pass the model element, and for events they often also
 * pass the specific event definition, an extra Signal, or an interrupting flag. The factory
 * returns the matching behavior type. Implementations choose the concrete classes, so a new
 * element kind needs both a model class and a method here. The multi-instance methods differ from
 * the rest: they wrap a behavior that was already created rather than building one from a model
 * element alone.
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

public interface ActivityBehaviorFactory {
	
	/**
	 * Takes the StartEvent itself. The two event-subprocess start methods below take the same
	 * StartEvent type, and the message variant also takes its MessageEventDefinition.
	 */
	NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent);

	/**
	 * Accepts the generic Task model type. More specific task kinds such as UserTask, AuditTask or
	 * BillTask have their own methods with their own return types.
	 */
	TaskActivityBehavior createTaskActivityBehavior(Task task);
	
	UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask);

	EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway gateway);

	/**
	 * Both this method and createAdhocSubprocessActivityBehavior take a SubProcess, so the
	 * parameter type alone does not pick the behavior. The caller decides which method to call.
	 */
	SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess);
	
	EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(StartEvent startEvent);
	
	EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(StartEvent startEvent, MessageEventDefinition messageEventDefinition);
	
	AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess);

	CallActivityBehavior createCallActivityBehavior(CallActivity callActivity);

	/**
	 * Receives the throwing event together with its compensate definition, rather than expecting
	 * the factory to look the definition up from the event.
	 */
	IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition);

	/**
	 * The three end-event methods all take an EndEvent. Only the error variant also receives an
	 * ErrorEventDefinition.
	 */
	NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent);

	ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition);

	TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent);

	/**
	 * The interrupting flag is passed separately from the BoundaryEvent. The typed boundary
	 * variants below follow the same pattern of event, definition and then flag.
	 */
	BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting);

	/**
	 * Unlike the other boundary methods, this receives only the CancelEventDefinition: no
	 * BoundaryEvent and no interrupting flag.
	 */
	BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition);

	BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition, boolean interrupting);

	/**
	 * The resolved Signal is passed alongside its SignalEventDefinition, so the caller must supply
	 * both.
	 */
	BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent, SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting);

	BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent, MessageEventDefinition messageEventDefinition, boolean interrupting);

	BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting);
	
	/**
	 * A NotifyTask yields a YunzhijiaNotifyActivityBehavior, so the return type name does not
	 * mirror the parameter type name as it does in most methods here.
	 */
	YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask notifyTask);
	
	AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask auditTask);
	
	YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask);
	
	AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask autoTask);
	
	RPATaskActivityBehavior createRPATaskActivityBehavior(RPATask rpaTask);
	
	WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask waitTask);
	
	BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask broadcastTask);
	
	BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask billTask);
	
	/**
	 * Takes the activity and an already-built inner behavior, so the inner behavior must be
	 * created before it is wrapped. The sequential variant below has the same signature.
	 */
	ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior);
	
	SequentialMultiInstanceBehavior createSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior);
	
	AutoMicroServiceTaskActivityBehavior createAutoMicroServiceTaskActivityBehavior(AutoMicroServiceTask autoMicroServiceTask);
	
	CompensateTaskActivityBehavior createCompensateTaskActivityBehavior(CompensateTask compensateTask);
	
	JudgeTaskActivityBehavior createJudgeTaskActivityBehavior(JudgeTask judgeTask);
	
	/**
	 * The parameter named warpGatewayName is a FlowNode object, not a String, and the method name
	 * is spelled "Activitybehavior".
	 */
	WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode warpGatewayName);
}
