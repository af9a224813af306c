package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;

import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * A boundary event waits, in a child execution of the node it is attached to, until it is
 * triggered. An interrupting one then ends the node and leaves through its own flows; a
 * non-interrupting one leaves in a new execution and the node goes on.
 */
public class BoundaryEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected boolean interrupting;

	/**
	 * Leaves interrupting false, so the event is non-interrupting until setInterrupting is called.
	 */
	public BoundaryEventActivityBehavior() {
	}

	public BoundaryEventActivityBehavior(boolean interrupting) {
		this.interrupting = interrupting;
	}

	/**
	 * Waits for the trigger.
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Nothing to do: the event waits until it is triggered.
	}

	@Override
	public void trigger(DelegateExecution execution, String triggerName, Object triggerData) {
		// The cast needs an ExecutionEntity; any other DelegateExecution fails here with a
		// ClassCastException.
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		CommandContext commandContext = Context.getCommandContext();
		if (interrupting) {
			executeInterruptingBehavior(executionEntity, commandContext);
		} else {
			executeNonInterruptingBehavior(executionEntity, commandContext);
		}
	}

	/**
	 * Deletes the executions of the attached node, except the event's own, which moves to the
	 * nearest scope and leaves.
	 */
	protected void executeInterruptingBehavior(ExecutionEntity executionEntity, CommandContext commandContext) {
		// The event's execution is a child of the attached node's execution; that execution and
		// its descendants are deleted below.
		ExecutionEntity attachedRefScopeExecution = executionEntity.getParent();
		// Found before the deletion, because the search walks up through the attached node's
		// execution, which deleteChildExecutions removes.
		ExecutionEntity parentScopeExecution = findParentScope(executionEntity);
		deleteChildExecutions(attachedRefScopeExecution, executionEntity, commandContext);
		// Moved under the enclosing scope, so the event leaves there and not under the deleted
		// node execution.
		executionEntity.setParent(parentScopeExecution);
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(executionEntity, true);
	}

	protected void executeNonInterruptingBehavior(ExecutionEntity executionEntity, CommandContext commandContext) {
		ExecutionEntity parentScopeExecution = findParentScope(executionEntity);
		// A new child of the scope leaves; the event's own execution and the attached node are
		// left as they are.
		ExecutionEntity nonInterruptingExecution = commandContext.getExecutionEntityManager().createChildExecution(parentScopeExecution);
		// The new execution stands on the boundary event, so the boundary event's outgoing flows
		// are the ones taken.
		nonInterruptingExecution.setCurrentFlowElement(executionEntity.getCurrentFlowElement());
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(nonInterruptingExecution, true);
	}

	/**
	 * The first scope execution above the attached node.
	 */
	protected ExecutionEntity findParentScope(ExecutionEntity executionEntity) {
		ExecutionEntity parentScopeExecution = null;
		// Starts at the grandparent, because the parent is the attached node's execution, which is
		// skipped even when it is a scope. Without a parent or grandparent the loop never runs and
		// the exception below is thrown.
		ExecutionEntity currentlyExaminedExecution = executionEntity.getParent() == null ? null : executionEntity.getParent().getParent();
		while (currentlyExaminedExecution != null && parentScopeExecution == null) {
			if (currentlyExaminedExecution.isScope()) {
				parentScopeExecution = currentlyExaminedExecution;
			} else {
				currentlyExaminedExecution = currentlyExaminedExecution.getParent();
			}
		}
		if (parentScopeExecution == null) {
			throw new WFEngineException("Programmatic error: no parent scope execution found for boundary event");
		}
		return parentScopeExecution;
	}

	/**
	 * Deletes the execution and its descendants, keeping notDeleteExecution; a process called by
	 * a call activity is deleted too.
	 */
	protected void deleteChildExecutions(ExecutionEntity parentExecution, ExecutionEntity notDeleteExecution, CommandContext commandContext) {
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		Collection<ExecutionEntity> childExecutions = executionEntityManager.findChildExecutionsByParentExecutionId(parentExecution.getId());
		if (CollectionUtil.isNotEmpty(childExecutions)) {
			for (ExecutionEntity childExecution : childExecutions) {
				// The kept execution and its subtree are skipped. Children are deleted before
				// their parent, so the deepest executions go first.
				if (!childExecution.getId().equals(notDeleteExecution.getId())) {
					deleteChildExecutions(childExecution, notDeleteExecution, commandContext);
				}
			}
		}
		// Names the boundary event that fired, such as "boundary event interrupting
		// (boundaryEvent1)".
		String deleteReason = "boundary event interrupting (" + notDeleteExecution.getCurrentActivityId() + ")";
		// A called process is reached through getSubProcessInstance and not through the child
		// executions above, so it is deleted here with the same reason.
		if (parentExecution.getCurrentFlowElement() instanceof CallActivity) {
			ExecutionEntity subProcessExecution = parentExecution.getSubProcessInstance();
			if (subProcessExecution != null) {
				executionEntityManager.deleteProcessInstanceExecutionEntity(subProcessExecution.getId(), deleteReason,
						subProcessExecution.getEntityNumber(), true, true, true);
			}
		}
		executionEntityManager.deleteExecutionAndRelatedData(parentExecution, deleteReason, false);
	}

	public boolean isInterrupting() {
		return interrupting;
	}

	public void setInterrupting(boolean interrupting) {
		this.interrupting = interrupting;
	}
}
