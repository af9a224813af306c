/*
 * Holds the queue of pending process operations for one command context. Operations are appended
 * at the tail and polled from the head, so they run in the order they were planned, and an
 * operation planned while another is running waits behind everything already queued. Each plan
 * method only wraps its arguments, together with this agenda's command context, in the matching
 * operation type and enqueues it; nothing runs at planning time.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.bpmn.behavior.ChildInstanceReport;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.runtime.Agenda;

/**
 * 命令上下文的议程：按先进先出保存待执行的流程操作，由命令执行器依次取出执行。
 */
public class DefaultActivitiAgenda implements Agenda {

	private static final Log logger = LogFactory.getLog(DefaultActivitiAgenda.class);

	/**
	 * Used as a FIFO queue: add appends at the tail and poll removes from the head.
	 */
	protected LinkedList<Runnable> operations = new LinkedList<Runnable>();
	protected CommandContext commandContext;

	public DefaultActivitiAgenda(CommandContext commandContext) {
		this.commandContext = commandContext;
	}

	@Override
	public boolean isEmpty() {
		return operations.isEmpty();
	}

	@Override
	public Runnable getNextOperation() {
		// poll returns null on an empty queue instead of throwing, so callers can loop until null
		// or check isEmpty first.
		return operations.poll();
	}

	@Override
	public void planOperation(Runnable operation) {
		operations.add(operation);
		logger.debug(String.format("Operation %s added to agenda", operation.getClass()));
	}

	@Override
	public void emptyOperation() {
		// Drops every pending operation without running any of them.
		operations.clear();
	}

	public void planContinueProcessOperation(ExecutionEntity execution) {
		// A plain continue: not forced synchronous, not in compensation, and still open to bill
		// conversion on a sequence flow.
		planOperation(new ContinueProcessOperation(commandContext, execution));
	}

	/**
	 * 单据转换之后继续：不再对执行实例做单据转换。
	 */
	public void planContinueProcessOperation(ExecutionEntity execution, boolean manualConversion) {
		// The fifth argument sets skipConversion, so the planned operation neither converts again
		// nor writes a history start and end for a sequence flow; manualConversion is passed
		// through unchanged.
		planOperation(new ContinueProcessOperation(commandContext, execution, false, false, true, manualConversion));
	}

	public void planContinueProcessSynchronousOperation(ExecutionEntity execution) {
		// Forces the node's behaviour to run in the current command even if the node is marked
		// asynchronous; compensation stays off.
		planOperation(new ContinueProcessOperation(commandContext, execution, true, false));
	}

	public void planContinueMultiInstanceOperation(ExecutionEntity execution) {
		planOperation(new ContinueMultiInstanceOperation(commandContext, execution));
	}

	public void planContinueMultiInstanceSynchronousOperation(ExecutionEntity execution) {
		// The true argument makes a multi-instance node that is marked asynchronous run its
		// behaviour in this command rather than as a job.
		planOperation(new ContinueMultiInstanceOperation(commandContext, execution, true));
	}

	public void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions) {
		// evaluateConditions is passed through unchanged to the take-outgoing-flows operation.
		planOperation(new TakeOutgoingSequenceFlowsOperation(commandContext, execution, evaluateConditions));
	}

	public void planEndExecutionOperation(ExecutionEntity execution) {
		planOperation(new EndExecutionOperation(commandContext, execution));
	}

	public void planTriggerExecutionOperation(ExecutionEntity execution) {
		planOperation(new TriggerExecutionOperation(commandContext, execution));
	}

	public void planDestroyScopeOperation(ExecutionEntity execution) {
		planOperation(new DestroyScopeOperation(commandContext, execution));
	}

	public void planExecuteBehaviorOperation(ExecutionEntity execution, boolean forceSynchronousOperation) {
		planOperation(new ExecuteBehaviorOperation(commandContext, execution, forceSynchronousOperation));
	}

	public void planExecutionConvertOperation(ExecutionEntity execution, String incomingFlow) {
		// Used by ContinueProcessOperation with the id of the sequence flow that led onto the
		// converted node.
		planOperation(new ExecutionConvertOperation(commandContext, execution, incomingFlow));
	}

	public void planExecutionConvertOperation(ExecutionEntity execution, String targetEntityNumber,
			Collection<String> businessKeys, Map<String, Object> variables) {
		// The alternative overload names the target entity, business keys and variables explicitly
		// instead of a flow id.
		planOperation(new ExecutionConvertOperation(commandContext, execution, targetEntityNumber, businessKeys, variables));
	}

	public void planAbandonProcessOperation(ExecutionEntity execution, ILocaleString cause, String dynType, Map<String, Object> param) {
		planOperation(new AbandonProcessOperation(commandContext, execution, cause, dynType, param));
	}

	public void planChildInstanceReportOperation(ExecutionEntity execution, ChildInstanceReport reportInfo) {
		planOperation(new ChildInstanceReportOperation(commandContext, execution, reportInfo));
	}

	public void planCompleteAutoAuditOperateion(ExecutionEntity execution, TaskEntity task, Map<String, Object> variables, Long assigneeId) {
		planOperation(new CompleteAutoAuditOperateion(commandContext, execution, task, variables, assigneeId));
	}

	public CommandContext getCommandContext() {
		return commandContext;
	}

}
