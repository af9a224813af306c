package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * The multi instance behavior for parallel tasks: all instances are created and started at once;
 * the activity leaves when all have completed, when the completion condition holds, or when the
 * node is skipped.
 */
public class ParallelMultiInstanceBehavior extends MultiInstanceActivityBehavior {

	private static final long serialVersionUID = 1L;

	public ParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
		super(activity, originalActivityBehavior);
	}

	/**
	 * All child executions are created before the first is started, so an instance that ends at
	 * once cannot end the activity before the others exist.
	 */
	@Override
	protected int createInstances(DelegateExecution execution) {
		// A negative count is rejected, but zero is allowed: it creates no children and leaves the
		// root active.
		int nrOfInstances = resolveNrOfInstances(execution);
		if (nrOfInstances < 0) {
			throw new WFIllegalArgumentException("Invalid number of instances: must be non-negative integer value, but was " + nrOfInstances);
		}

		// The counters live on the root and start as total = active = n, completed = 0, before any
		// child exists.
		execution.setMultiInstanceRoot(true);
		setLoopVariable(execution, NUMBER_OF_INSTANCES, nrOfInstances);
		setLoopVariable(execution, NUMBER_OF_COMPLETED_INSTANCES, 0);
		setLoopVariable(execution, NUMBER_OF_ACTIVE_INSTANCES, nrOfInstances);

		List<DelegateExecution> concurrentExecutions = new ArrayList<DelegateExecution>();
		ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
		for (int loopCounter = 0; loopCounter < nrOfInstances; loopCounter++) {
			// Children are plain, active, non-scope executions of this same activity.
			ExecutionEntity concurrentExecution = executionEntityManager.createChildExecution((ExecutionEntity) execution);
			concurrentExecution.setCurrentFlowElement(activity);
			concurrentExecution.setActive(true);
			concurrentExecution.setScope(false);
			concurrentExecutions.add(concurrentExecution);
		}

		for (int loopCounter = 0; loopCounter < nrOfInstances; loopCounter++) {
			DelegateExecution concurrentExecution = concurrentExecutions.get(loopCounter);
			// An instance started earlier in this loop may already have ended or inactivated this
			// execution or its parent, for example when it reached the completion condition, so
			// such executions are skipped.
			if (concurrentExecution.isActive() && !concurrentExecution.isEnded()
					&& concurrentExecution.getParent().isActive() && !concurrentExecution.getParent().isEnded()) {
				// The index is set before the original behaviour runs, so that behaviour can read
				// it.
				setLoopVariable(concurrentExecution, getCollectionElementIndexVariable(), loopCounter);
				executeOriginalBehavior(concurrentExecution, loopCounter);
			}
		}

		// With zero instances the root stays active, because no child will ever leave to move it
		// on.
		if (!concurrentExecutions.isEmpty()) {
			execution.setActive(false);
		}
		return nrOfInstances;
	}

	/**
	 * Called when one instance has completed: the counters of the root are updated and, when the
	 * activity is done, the other instances are removed and the root takes the outgoing flows.
	 */
	@Override
	public void leave(DelegateExecution execution) {
		ExecutionEntity childExecution = (ExecutionEntity) execution;
		ExecutionEntity rootExecution = (ExecutionEntity) getMultiInstanceRootExecution(execution);
		CommandContext commandContext = Context.getCommandContext();
		// The activity end is recorded for every child that leaves, before the counters decide
		// whether the whole activity is done.
		commandContext.getHistoryManager().recordActivityEnd(childExecution, null);

		// Without a root (no instance was ever created) the execution leaves as a plain node.
		if (rootExecution == null || rootExecution.equals(childExecution)) {
			removeLocalLoopVariable(childExecution, getCollectionElementIndexVariable());
			childExecution.setMultiInstanceRoot(false);
			super.leave(childExecution);
			return;
		}

		boolean jump = DynamicFlowUtil.isSkipForMultiInstance(childExecution, rootExecution);
		int nrOfInstances = getLoopVariable(rootExecution, NUMBER_OF_INSTANCES);
		// Example: with 3 instances and 3 active, the first child to leave makes completed 1 and
		// active 2.
		int nrOfCompletedInstances = getLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES) + 1;
		int nrOfActiveInstances = getLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES) - 1;
		setLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES, nrOfCompletedInstances);
		setLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES, nrOfActiveInstances);

		// The child stops being active before any deletion below, and it counts as completed from
		// here on.
		childExecution.inactivate();

		// A skip ends the activity without evaluating the completion condition.
		// completeNormalLevel is asked only when the condition holds. The >= also ends the
		// activity when removals have dropped the total to or below the completed count.
		if (jump || (completionConditionSatisfied(childExecution) && completeNormalLevel(childExecution, activity))
				|| nrOfCompletedInstances >= nrOfInstances) {
			// With false, the root itself survives and only its descendants are deleted, because
			// the root is the execution that takes the outgoing flows.
			deleteChildExecutions(rootExecution, false, commandContext);
			// The root turns back into a plain execution before it leaves.
			removeLocalLoopVariable(rootExecution, getCollectionElementIndexVariable());
			rootExecution.setScope(false);
			rootExecution.setMultiInstanceRoot(false);

			// This runs after the siblings are deleted and before the cached counters are cleared.
			TaskEntity parentTask = handleTaskLeave(childExecution, jump, rootExecution);
			// A task that enters a boundary event does not take the outgoing flows.
			if (parentTask != null && "enterBoundary".equals(parentTask.getExecutionType())) {
				return;
			}

			Long procInstId = childExecution.getProcessInstanceId();
			String activityId = childExecution.getCurrentActivityId();
			// The cached counters are keyed by process instance and activity id.
			WfCacheHelper.removeMultiInstVariable(procInstId, activityId, NUMBER_OF_COMPLETED_INSTANCES);
			WfCacheHelper.removeMultiInstVariable(procInstId, activityId, NUMBER_OF_ACTIVE_INSTANCES);

			// The root, not the child, moves on, and it does so through the agenda after this
			// call.
			Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(rootExecution, true);
		}
	}

	/**
	 * Creates and starts one instance for each participant; the counters of the root grow by as
	 * many.
	 */
	@Override
	public void addInstances(ExecutionEntity rootExecution, Collection<? extends Object> joinUserInfos) {
		// Null or empty input leaves the counters unchanged.
		if (joinUserInfos == null || joinUserInfos.isEmpty()) {
			return;
		}
		int nrOfInstances = getLoopVariable(rootExecution, NUMBER_OF_INSTANCES);
		int nrOfActiveInstances = getLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES);
		// Example: 3 instances with 1 active, plus 2 users, gives 5 instances and 3 active;
		// completed is unchanged.
		setLoopVariable(rootExecution, NUMBER_OF_INSTANCES, nrOfInstances + joinUserInfos.size());
		setLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES, nrOfActiveInstances + joinUserInfos.size());

		ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
		// New indexes continue after the current total: with 3 instances, the added ones get 3 and
		// 4.
		int loopCounter = nrOfInstances;
		for (Object joinUserInfo : joinUserInfos) {
			ExecutionEntity concurrentExecution = executionEntityManager.createChildExecution(rootExecution);
			concurrentExecution.setCurrentFlowElement(activity);
			concurrentExecution.setActive(true);
			concurrentExecution.setScope(false);
			setLoopVariable(concurrentExecution, getCollectionElementIndexVariable(), loopCounter++);
			// The user is stored on the child only when an element variable is configured.
			if (collectionElementVariable != null) {
				setLoopVariable(concurrentExecution, collectionElementVariable, joinUserInfo);
			}
			// Each new child is started by the agenda after this call, not inside it.
			Context.getAgenda().planContinueMultiInstanceOperation(concurrentExecution);
		}
	}

	/**
	 * Removes the instances whose element is one of the users; the counters of the root shrink by
	 * the number removed.
	 */
	@Override
	public void removeInstances(TaskEntity task, List<Long> users) {
		// A null task, or null or empty users, changes nothing.
		if (task == null || users == null || users.isEmpty()) {
			return;
		}
		// The task's execution is taken as the root whose children are searched.
		ExecutionEntity rootExecution = task.getExecution();
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		int removed = 0;
		int removedCompleted = 0;
		for (ExecutionEntity childExecution : executionEntityManager.findChildExecutionsByParentExecutionId(rootExecution.getId())) {
			Object element = collectionElementVariable == null ? null : childExecution.getVariableLocal(collectionElementVariable);
			// The element is compared through its string form parsed as a Long, so an element that
			// is not numeric throws a NumberFormatException.
			if (element != null && users.contains(Long.valueOf(element.toString()))) {
				// An inactive child has already left (leave inactivates it), so it was counted as
				// completed.
				if (!childExecution.isActive()) {
					removedCompleted++;
				}
				// With true, the child itself is deleted as well as its descendants.
				deleteChildExecutions(childExecution, true, commandContext);
				removed++;
			}
		}
		// Example: total 5, completed 2, active 3; removing one completed and one active child
		// gives 3, 1 and 2.
		setLoopVariable(rootExecution, NUMBER_OF_INSTANCES, getLoopVariable(rootExecution, NUMBER_OF_INSTANCES) - removed);
		setLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES, getLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES) - removedCompleted);
		setLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(rootExecution, NUMBER_OF_ACTIVE_INSTANCES) - (removed - removedCompleted));
	}

	/**
	 * Counts the users who had already approved, and were taken out before participants were
	 * added, back in as completed instances of the root of their parent task.
	 */
	public void recoverInstances(List<HistoricTaskInstanceEntity> approvedTasks, Map<String, String> variables) {
		CommandContext commandContext = Context.getCommandContext();
		for (HistoricTaskInstanceEntity approvedTask : approvedTasks) {
			// Approved tasks whose parent task or its execution is gone are skipped.
			TaskEntity parentTask = commandContext.getTaskEntityManager().findById(approvedTask.getParentTaskId());
			if (parentTask == null || parentTask.getExecution() == null) {
				continue;
			}
			ExecutionEntity rootExecution = parentTask.getExecution();
			// Each approved task adds 1 to the total and 1 to completed; active is unchanged.
			setLoopVariable(rootExecution, NUMBER_OF_INSTANCES, getLoopVariable(rootExecution, NUMBER_OF_INSTANCES) + 1);
			setLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES, getLoopVariable(rootExecution, NUMBER_OF_COMPLETED_INSTANCES) + 1);
		}
	}

	/**
	 * Nothing to do here; subclasses that track the instances override it.
	 */
	@Override
	public void dealChildrenReport(ExecutionEntity rootExecution, ChildInstanceReport report) {
		logger.debug(String.format("dealChildrenReport execution[%s]", rootExecution.getId()));
	}

	/**
	 * Always true here, so the completion condition alone decides; subclasses can veto it.
	 */
	protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
		return true;
	}

	/**
	 * Called once the activity is done, before it leaves. Returns null here; a subclass returns
	 * the parent task, and when that task enters a boundary event the activity does not leave.
	 */
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
		return null;
	}

	/**
	 * The reason a called process of a removed instance is deleted with.
	 */
	protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
		return "multi instance completed";
	}

	/**
	 * Deletes the descendants depth-first, and a process an instance called; the top execution is
	 * deleted only when deleteExecution is set.
	 */
	protected void deleteChildExecutions(ExecutionEntity parentExecution, boolean deleteExecution, CommandContext commandContext) {
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		Collection<ExecutionEntity> childExecutions = executionEntityManager.findChildExecutionsByParentExecutionId(parentExecution.getId());
		if (CollectionUtil.isNotEmpty(childExecutions)) {
			for (ExecutionEntity childExecution : childExecutions) {
				// A process called by an instance is deleted before that instance's own
				// descendants, with the reason from getCallActivityDeleteReason.
				ExecutionEntity subProcessInstance = childExecution.getSubProcessInstance();
				if (subProcessInstance != null) {
					executionEntityManager.deleteProcessInstanceExecutionEntity(subProcessInstance.getId(),
							getCallActivityDeleteReason(parentExecution, childExecution), subProcessInstance.getEntityNumber(),
							true, false, true);
				}
				// Below the top level, executions are always deleted, whatever deleteExecution
				// says.
				deleteChildExecutions(childExecution, true, commandContext);
			}
		}
		if (deleteExecution) {
			executionEntityManager.deleteExecutionAndRelatedData(parentExecution, null, false);
		}
	}
}
