/*
 * Tears down the children of a scope when its execution leaves it. run takes the execution itself
 * if it is a scope, otherwise its nearest scope ancestor. It deletes every child of that scope,
 * along with any process instance a child started, and then clears the scope flag and saves the
 * execution so it carries on as an ordinary one.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 离开一个范围（如带边界事件的节点）时清掉范围内的子执行实例（边界事件等），范围执行实例本身继续流转、不再是范围。
 */
public class DestroyScopeOperation extends AbstractOperation {

	public DestroyScopeOperation(CommandContext commandContext, ExecutionEntity execution) {
		super(commandContext, execution);
	}

	@Override
	public void run() {
		ExecutionEntity scopeExecution = execution.isScope() ? execution : findFirstParentScopeExecution(execution);
		if (scopeExecution == null) {
			// Without a scope there is no set of children to remove, so the operation fails here
			// instead of deleting anything.
			throw new WFException(WFErrorCode.engineError(), "no parent scope execution found for execution " + execution.getId());
		}

		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		Collection<ExecutionEntity> childExecutions = executionEntityManager.findChildExecutionsByParentExecutionId(scopeExecution.getId());
		for (ExecutionEntity childExecution : childExecutions) {
			// A child that started a called process has that whole instance deleted first, with
			// the current execution's delete reason, before the child itself is deleted.
			if (childExecution.getSubProcessInstance() != null) {
				executionEntityManager.deleteProcessInstanceExecutionEntity(childExecution.getSubProcessInstance().getId(),
						childExecution.getSubProcessInstance().getCurrentActivityId(), execution.getDeleteReason(), false, false, true);
			}
			executionEntityManager.deleteExecutionAndRelatedData(childExecution, execution.getDeleteReason(), false);
		}

		scopeExecution.setScope(false);
		executionEntityManager.update(scopeExecution);
	}

}
