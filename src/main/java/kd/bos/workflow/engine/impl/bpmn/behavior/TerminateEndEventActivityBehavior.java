/*
 * Ends the other branches of a process instance and then plans this execution's outgoing flow.
 * execute walks the instance's child executions breadth-first in one list that grows as it goes.
 * Ancestors of the current execution are opened up to their children. Other executions are deleted
 * with their subtree, under a reason that names the end event. The current execution itself is
 * kept, and isAncestorOf decides which case applies.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * A terminate end event: the other branches of the process instance are ended, then this one ends
 * the instance the usual way.
 */
public class TerminateEndEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected boolean terminateAll;
	protected boolean terminateMultiInstance;

	@Override
	public void execute(DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		ExecutionEntity processInstance = ((ExecutionEntity) execution).getProcessInstance();
		String deleteReason = "terminate end event (" + execution.getCurrentActivityId() + ")";
		// The result is copied into a new list because the loop appends to it. Indexing over the
		// growing list also visits the appended children, where a for-each loop would fail.
		List<ExecutionEntity> childExecutions = new ArrayList<ExecutionEntity>(executionEntityManager.findChildExecutionsByParentExecutionId(processInstance.getId()));
		for (int i = 0; i < childExecutions.size(); i++) {
			ExecutionEntity childExecution = childExecutions.get(i);
			// Example: P has children A and B, and A holds the current execution E and a sibling
			// C. The list runs A, B, E, C: A is opened, B is deleted, E is kept and C is deleted.
			if (isAncestorOf(childExecution, (ExecutionEntity) execution)) {
				childExecutions.addAll(executionEntityManager.findChildExecutionsByParentExecutionId(childExecution.getId()));
			} else if (!childExecution.getId().equals(execution.getId())) {
				// Children are deleted before the execution itself.
				executionEntityManager.deleteChildExecutions(childExecution, deleteReason, false);
				executionEntityManager.deleteExecutionAndRelatedData(childExecution, deleteReason, false);
			}
		}
		// This is planned after the loop, so the other branches are already deleted when the
		// agenda runs it.
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, true);
	}

	private boolean isAncestorOf(ExecutionEntity candidate, ExecutionEntity execution) {
		// The walk starts at the parent, so an execution is not its own ancestor and reaches the
		// id check in execute instead.
		ExecutionEntity current = execution.getParent();
		while (current != null) {
			if (current.getId().equals(candidate.getId())) {
				return true;
			}
			current = current.getParent();
		}
		return false;
	}

	public boolean isTerminateAll() {
		return terminateAll;
	}

	public void setTerminateAll(boolean terminateAll) {
		this.terminateAll = terminateAll;
	}

	public boolean isTerminateMultiInstance() {
		return terminateMultiInstance;
	}

	public void setTerminateMultiInstance(boolean terminateMultiInstance) {
		this.terminateMultiInstance = terminateMultiInstance;
	}
}
