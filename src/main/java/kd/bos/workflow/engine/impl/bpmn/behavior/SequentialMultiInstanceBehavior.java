/*
 * Runs a multi-instance task one instance at a time. Each child execution is assigned the next
 * user id from the comma-separated "teamMembers" variable of the current task. createInstances
 * creates only the first child; createChildExecution turns the incoming execution into an inactive
 * multi-instance root and stores nrOfInstances, nrOfCompletedInstances and the active count on it.
 * Each time a child leaves, leave updates those counters, records the activity end, and either
 * ends the loop and plans the outgoing flows, or calls createChildExecution again on the child's
 * parent with the next loop counter. addInstances and removeInstances only change the stored
 * totals that later leave calls compare against.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * The multi instance behavior for sequential tasks.
 *
 */
public class SequentialMultiInstanceBehavior extends MultiInstanceActivityBehavior {

  private static final long serialVersionUID = 1066419677149678061L;

  public SequentialMultiInstanceBehavior(Activity modelElement, AbstractBpmnActivityBehavior innerActivityBehavior) {
    super(modelElement, innerActivityBehavior);
  }

  @Override
  protected int createInstances(DelegateExecution execution) {
    // A count of zero returns at once with no child created, and a negative count throws.
    int nrOfInstances = resolveNrOfInstances(execution);
    if (nrOfInstances == 0) {
      return nrOfInstances;
    } else if (nrOfInstances < 0) {
      throw new WFIllegalArgumentException("Invalid number of instances: must be a non-negative integer value" + ", but was "
          + nrOfInstances);
    }

    // Only the first child is created here; the others are created one by one from leave. With 3
    // instances, this plans child index 0 with 0 completed and 3 active.
    createChildExecution(execution, nrOfInstances, 0, nrOfInstances, 0);
    return nrOfInstances;
  }

  /**
   * Used both for the first instance and from leave, where the parameters carry the updated
   * counters; loopCounter picks both the child's index and its user.
   */
  protected void createChildExecution(DelegateExecution execution, int nrOfInstances, int completedInstances, int activeInstances, int loopCounter) {

	ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
    ExecutionEntity childExecution = executionEntityManager.createChildExecution((ExecutionEntity) execution);
    childExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
    // The parent becomes the inactive multi-instance root while the child runs.
    execution.setMultiInstanceRoot(true);
    execution.setActive(false);
    childExecution.setActivityName(((ExecutionEntity) execution).getActivityName());

    // comingInWay is computed only once and kept on the root; later calls reuse it and copy it
    // onto each child.
    String comingInWay = (String) execution.getVariableLocal(VariableConstants.COMINGINWAY);
    if (WfUtils.isEmpty(comingInWay)) {
      comingInWay = DynamicFlowUtil.getComingInWay(execution, execution.getCurrentActivityId());
      setLoopVariable(execution, VariableConstants.COMINGINWAY, comingInWay);
    }

    setLoopVariable(execution, "nrOfInstances", nrOfInstances);
	setLoopVariable(execution, "nrOfCompletedInstances", completedInstances);
	setLoopVariable(execution, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES, activeInstances);

	// loopCounter indexes into the split user list. For example, "101,102,103" with loopCounter 1
	// assigns user 102 to the collection element variable.
	String teamMembers = (String) execution.getCurrentTask().getVariable("teamMembers");
	String[] userIds = teamMembers.split("\\,");

    // Throws WFEngineException when the list has no entry at loopCounter. When the count is zero
    // but the user list is long enough, no child is planned.
    if(userIds!=null&&userIds.length>loopCounter) {
		if (nrOfInstances > 0) {
			setLoopVariable(childExecution, VariableConstants.COMINGINWAY, comingInWay);
			setLoopVariable(childExecution, getCollectionElementIndexVariable(), loopCounter);
			// The current index is written to both the child and the root.
			setLoopVariable(execution, getCollectionElementIndexVariable(), loopCounter);
			// Long.valueOf throws NumberFormatException for an entry that is not a plain integer.
			setLoopVariable(childExecution, collectionElementVariable, Long.valueOf(userIds[loopCounter]));
			childExecution.setCurrentFlowElement(activity);
			Context.getAgenda().planContinueMultiInstanceOperation(childExecution);
		}
    }else{
    	throw new WFEngineException(ResManager.loadKDString("人员有误，请检查。", "SequentialMultiInstanceBehavior_1", "bos-wf-engine", new Object[0]));
    }
	
  
  }

  @Override
  public void leave(DelegateExecution childExecution) {
    ExecutionEntity childExecutionEntity = (ExecutionEntity) childExecution;
    ExecutionEntity rootExecutionEntity = (ExecutionEntity) getMultiInstanceRootExecution(childExecution);
    // The skip decision is taken before the counters change and ends the loop on its own.
    boolean jump = DynamicFlowUtil.isSkipForMultiInstance(childExecutionEntity, rootExecutionEntity);

    int nrOfInstances = getLoopVariable(rootExecutionEntity, "nrOfInstances");
    // This is the finished child's index plus one. With 3 instances, the child at index 2 gives 3,
    // which reaches nrOfInstances and ends the loop.
    int loopCounter = getLoopVariable(childExecution, getCollectionElementIndexVariable()) + 1;
    // Completed goes up by one and active goes down by one; both are written back to the root.
    int nrOfCompletedInstances = getLoopVariable(rootExecutionEntity, "nrOfCompletedInstances") + 1;
    int nrOfActiveInstances = getLoopVariable(rootExecutionEntity, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES) - 1;

    setLoopVariable(rootExecutionEntity, "nrOfCompletedInstances", nrOfCompletedInstances);
    setLoopVariable(rootExecutionEntity, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES, nrOfActiveInstances);
    setLoopVariable(childExecution, getCollectionElementIndexVariable(), loopCounter);
	Context.getCommandContext().getHistoryManager().recordActivityEnd((ExecutionEntity) childExecution, null);

	// When the child is the root itself, it is not inactivated.
	boolean parentExecution = rootExecutionEntity != null && rootExecutionEntity.equals(childExecutionEntity);
    if (!parentExecution) {
    	childExecutionEntity.inactivate();
	}

	// 跳过、满足完成条件或所有实例均已执行时结束多实例，否则创建下一个子实例
	if(jump || ((completionConditionSatisfied(childExecution) && completeNormalLevel(childExecution, activity)) || (loopCounter >= nrOfInstances))){
		ExecutionEntity executionToUse = null;
		// With a positive count, the loop ends on the root (the child's parent unless the child is
		// the root); otherwise it ends on the child itself.
		if(nrOfInstances > 0){
			executionToUse = parentExecution ? (ExecutionEntity) childExecution : (ExecutionEntity) childExecution.getParent();
		}else{
			executionToUse = (ExecutionEntity) childExecution;
		}

		if(null!=executionToUse){
			// Passing false deletes all descendants recursively but keeps executionToUse, which
			// then drops its index, comingInWay and multi-instance flags.
			deleteChildExecutions(executionToUse, false, Context.getCommandContext());
			removeLocalLoopVariable(executionToUse, getCollectionElementIndexVariable());
			removeLocalLoopVariable(executionToUse, VariableConstants.COMINGINWAY);

			executionToUse.setScope(false);
			executionToUse.setMultiInstanceRoot(false);

			// handleTaskLeave returns null in this class, so the enterBoundary check below never
			// stops the flow here.
			TaskEntity parentTask = handleTaskLeave(childExecution, jump, executionToUse);
			//if executionType = enterboundary then donot execute next node
			if (parentTask != null && "enterBoundary".equals(parentTask.getExecutionType())) {
				return;
			}

			Long procInstId = childExecution.getProcessInstanceId();
			String activityId = childExecution.getCurrentActivityId();
			// Clears the cached counters for this process instance and activity before leaving the
			// node.
			WfCacheHelper.removeMultiInstVariable(procInstId, activityId, "nrOfCompletedInstances");
			WfCacheHelper.removeMultiInstVariable(procInstId, activityId, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES);
			
			Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(executionToUse, true);
		}
	}else{
			try {
				// The next child is planned on the finished child's parent with the updated
				// counters. BpmnError is rethrown unchanged; any other exception is wrapped.
				DelegateExecution childParentExecution = childExecution.getParent();
				createChildExecution(childParentExecution, nrOfInstances, nrOfCompletedInstances, nrOfActiveInstances, loopCounter);
			} catch (BpmnError error) {
				// re-throw business fault so that it can be caught by an Error
				// Intermediate Event or Error Event Sub-Process in the process
				throw error;
			} catch (Exception e) {
				throw new WFIllegalArgumentException("Could not execute inner activity behavior of multi instance behavior", e);
			}
		}
  }

	@Override
	public void addInstances(ExecutionEntity rootExecution, Collection<? extends Object> joinUserInfos) {
		// Null or empty input changes nothing. Otherwise the size is added to both totals without
		// creating a child; for example, 3 instances plus 2 users gives 5, so leave keeps looping
		// until loopCounter reaches 5.
		if (joinUserInfos == null || joinUserInfos.isEmpty()) {
			return;
		}
		int nrOfInstances = getLoopVariable(rootExecution, "nrOfInstances");
		int nrOfActiveInstances = getLoopVariable(rootExecution, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES);
		int participants = joinUserInfos.size();
		nrOfInstances += participants;
		nrOfActiveInstances += participants;
		setLoopVariable(rootExecution, "nrOfInstances", nrOfInstances);
		setLoopVariable(rootExecution, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES, nrOfActiveInstances);

	}

	@Override
	public void removeInstances(TaskEntity task, List<Long> users) {
		// Subtracts the user count from both counters stored on the task's execution; no child
		// execution is removed here.
		if (task == null || users == null) {
			return;
		}
		ExecutionEntity execution = task.getExecution();
		int nrOfInstances = getLoopVariable(execution, "nrOfInstances");
		int nrOfActiveInstances = getLoopVariable(execution, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES);
		int participants = users.size();
		nrOfInstances -= participants;
		nrOfActiveInstances -= participants;
		setLoopVariable(execution, "nrOfInstances", nrOfInstances);
		setLoopVariable(execution, VariableConstants.NUMBER_OF_ACTIVE_INSTANCES, nrOfActiveInstances);
	}

  /**
   * Hook that always allows the completion condition to end the loop.
   */
  protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
    return true;
  }
  
  /**
   * Deletes depth-first, so every nested descendant is deleted before its parent. The top
   * execution is deleted only when deleteExecution is true and its activity id is empty or does
   * not contain "BoundaryEvent".
   */
  protected void deleteChildExecutions(ExecutionEntity parentExecution, boolean deleteExecution, CommandContext commandContext) {
	  ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
	  Collection<ExecutionEntity> childExecutions = executionEntityManager.findChildExecutionsByParentExecutionId(parentExecution.getId());
	  if (CollectionUtil.isNotEmpty(childExecutions)) {
		  for (ExecutionEntity childExecution : childExecutions) {
			  logger.debug(String.format("delete child execution: %s actInstId: %s parentExecutionId: %s", childExecution.getId(),
					childExecution.getCurrentActInstId(), parentExecution.getId()));
			  this.deleteChildExecutions(childExecution, true, commandContext);
		  }
	  }

	  // boundary event executions are not deleted here
	  if (deleteExecution && (!WfUtils.isNotEmpty(parentExecution.getActivityId())
			  || !parentExecution.getActivityId().contains("BoundaryEvent"))) {
		  executionEntityManager.deleteExecutionAndRelatedData(parentExecution, null, false);
	  }
  }

  /**
   * Hook that returns null here, so leave never stops before the outgoing flows.
   */
  protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
	return null;
  }

  @Override
  public void dealChildrenReport(ExecutionEntity rootExecution, ChildInstanceReport report) {
	// Only writes a debug line; no counter changes on a child report.
	logger.debug(String.format("%s-%s", "taskReceived", "taskReceivers"));
  }
}
