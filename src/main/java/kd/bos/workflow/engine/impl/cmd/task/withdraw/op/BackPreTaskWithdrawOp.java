/*
 * Withdraws a workflow instance back to the user task that came before the current one. It first
 * undoes the current state: the collect hooks record activity instances, user-activity records and
 * join arrival counts; the reverse hooks then delete tasks, activity instances, dynamic resources,
 * executions and user records, lower join counters, and rewind the path JSON of other open records
 * that waited on the same joins. After that it rebuilds the earlier task: fork/join reject keys
 * and counters, the historic activity instance, the execution with its boundary events, the
 * runtime task with its listeners and to-do message, the user records and the last-deal-node
 * variable. The collected lists and maps are shared state. They are filled by the overridden hooks
 * and read later by the delete and recovery helpers. Those hooks read procInstance, so withdraw
 * assigns it before any other step.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawLifecycle;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 撤回到上一个用户任务
 */
public class BackPreTaskWithdrawOp extends AbstractReveserWithdrawOp {
	/**
	 * Per join flag, how many arrivals at that join are being withdrawn; backJoinVarsAndActinst
	 * subtracts this from the stored arrived count. For example, two collected records that carry
	 * flag F at different activity instances, with a first-entered execution recorded for F, leave
	 * F mapped to 2.
	 */
	protected Map<String, Integer> nodesDeleteNoOfArrived = new HashMap<>(16);
	/**
	 * Join flag to the first execution that entered that join, filled only from automatic path
	 * entries; putIfAbsent keeps the first value seen, and backAutoJoinNodeUserActInst uses these
	 * values to find other user records still parked on those executions.
	 */
	protected Map<String, Long> firstExeIds = new HashMap<>(16);
	/**
	 * Ids of every historic activity instance handled by the reverse hooks; they are deleted in
	 * deleteDynResourceAndActInst and excluded from the later queries that look for instances
	 * which must survive.
	 */
	protected List<Long> allActInstIds = new ArrayList<>(16);
	/**
	 * Source element ids of the reversed activity instances; they are matched against the
	 * activity-instance id of dynamic resources and are also deleted as historic activity
	 * instances.
	 */
	protected List<Long> allFlowActInstIds = new ArrayList<>(16);
	/**
	 * Ids of the withdrawn user-activity records; deleteData removes them, and
	 * backAutoJoinNodeUserActInst excludes them so they are not rewound as well.
	 */
	protected List<Long> allHiuserInstIds = new ArrayList<>(16);
	/**
	 * Candidate executions to delete; deleteExecutions keeps any of them that an activity instance
	 * outside the withdrawn set still uses.
	 */
	protected List<Long> allUsedExecutionIds = new ArrayList<>(16);

	/**
	 * Activity ids of the current nodes of the withdrawn user records.
	 */
	protected Set<String> curActivityIds = new HashSet<>(16);
	/**
	 * Node ids met in automatic path entries, kept in first-seen order with duplicates dropped by
	 * the linked set.
	 */
	protected Set<String> autoActivityIds = new LinkedHashSet<>(16);

	/**
	 * Marker substring: when the previous user node id contains it, recoverVars writes "start"
	 * instead of an activity id into the last-deal-node variable.
	 */
	protected static final String STARTSIGNAL = "StartSignal";

	private Long procInstId;
	private HistoricTaskInstanceEntity hiTask;
	private List<HiUserActInstEntity> userActInsts;

	private ExecutionEntity procInstance;

	/**
	 * Only stores its arguments; the process instance is not loaded until withdraw runs.
	 */
	public BackPreTaskWithdrawOp(Long procInstId, HistoricTaskInstanceEntity hiTask,
			List<HiUserActInstEntity> userActInsts, WithdrawContext withdrawContext) {
		this.procInstId = procInstId;
		this.hiTask = hiTask;
		this.userActInsts = userActInsts;
		this.withdrawContext = withdrawContext;
	}

	/**
	 * Runs the withdraw in a fixed order: load the process instance and fill the context, reverse
	 * the current and automatic steps, dispatch DELETECURRENT with the task and activity-instance
	 * id lists collected by then, restore the earlier task, then dispatch "recoverHistory". It
	 * returns null in every case.
	 */
	@Override
	public WithdrawResult withdraw(final CommandContext commandContext) {
		// Must come first: the collect hooks and the delete helpers all read procInstance.
		procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		withdrawContext.setProcInst(procInstance);
		withdrawContext.setHiTask(hiTask);
		withdrawContext.setWithdrawType(WithdrawContext.TYPE_BACKPRENODE);

		reverseExecuteMessageAndListeners(commandContext, userActInsts, procInstance);

		// The lists are handed over after reverseExecuteMessageAndListeners, so listeners see the
		// ids that step gathered.
		withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.DELETECURRENT, withdrawContext, userActInsts, taskIds,allActInstIds);
		// Restoration runs after the deletion dispatch, so the rebuilt task and execution are not
		// caught by the cleanup above.
		recoverProcHiTask(commandContext, procInstance, hiTask, procInstId);
		withdrawContext.getDispatcher().dispatch("recoverHistory", withdrawContext);
		return null;
	}

	/**
	 * Adds join bookkeeping to the base collection: a record whose join flag is set, whose current
	 * activity instance is not yet in the list, and whose join already has a first-entered
	 * execution raises that flag's withdrawn-arrival count by one.
	 */
	@Override
	public void collectCurrentActInsts(HiUserActInstEntity userInst, List<Long> actInstIds) {
		super.collectCurrentActInsts(userInst, actInstIds);
		Long currentActInstId = userInst.getCurrentActinstId();
		String joinFlag = userInst.getJoinFlag();
		if (WfUtils.isNotEmpty(joinFlag)) {// 聚合节点,并且没有收集过,汇聚数目+1
			if (!actInstIds.contains(currentActInstId)) {
				if (ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance) != null) {
					// A missing entry counts as zero, so the first hit stores 1 and each further
					// distinct hit adds 1.
					int deleteNoOfArrivedCount = nodesDeleteNoOfArrived.get(joinFlag) == null ? 1
							: nodesDeleteNoOfArrived.get(joinFlag) + 1;
					nodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
				}
			}
		}
		// Every record passed in is queued for deletion, join or not.
		allHiuserInstIds.add(userInst.getId());
		curActivityIds.add(userInst.getCurrentActId());
	}

	/**
	 * Same join counting as for current records, applied to automatic path entries, and it also
	 * remembers the join's first-entered execution for the path rewind in
	 * backAutoJoinNodeUserActInst.
	 */
	@Override
	public void collectAutoActInsts(PathJson pathJson, List<Long> autoActInstIds) {
		super.collectAutoActInsts(pathJson, autoActInstIds);
		String joinFlag = pathJson.getJoinFlag();
		if (WfUtils.isNotEmpty(joinFlag)) {// 聚合节点,并且没有收集过,汇聚数目+1
			if (!autoActInstIds.contains(pathJson.getActInstId())) {
				if (ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance) != null) {
					int deleteNoOfArrivedCount = nodesDeleteNoOfArrived.get(joinFlag) == null ? 1
							: nodesDeleteNoOfArrived.get(joinFlag) + 1;
					nodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
					// putIfAbsent keeps the execution seen first when several entries share a
					// flag; the value is read again and cast to Long.
					firstExeIds.putIfAbsent(joinFlag,
							(Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance));
				}
			}
		}
		autoActivityIds.add(pathJson.getNodeId());
	}

	/**
	 * After the base reversal and id collection, an activity of the special type checked below is
	 * detached from its multi-instance parent: while the parent is still a multi-instance root,
	 * its current task is queued once for deletion, the parent becomes an ordinary active
	 * execution and loses its loop counters, and the child execution is then deleted.
	 */
	@Override
	public void reverseCurrentActInstIter(final CommandContext commandContext,
			final HistoricActivityInstanceEntity actinst, final Map<Long, ExecutionEntity> executionMap) {
		super.reverseCurrentActInstIter(commandContext, actinst, executionMap);
		collectedUsedIds(commandContext, actinst, executionMap);
		if ("YunzhijiaTask".equals(actinst.getActivityType())) {
			Long parentExeId = yzjMultiExecutions.get(actinst.getActivityId());
			// The parent id comes from yzjMultiExecutions keyed by activity id, and the parent is
			// expected in executionMap.
			ExecutionEntity multiExe = executionMap.get(parentExeId);
			if (multiExe.isMultiInstanceRoot()) {
				if (!taskIds.contains(multiExe.getCurrentTaskId())) {
					taskIds.add(multiExe.getCurrentTaskId());
				}
				multiExe.setMultiInstanceRoot(false);
				multiExe.setActive(true);
				multiExe.removeVariable("loopCounter");
				multiExe.removeVariable("nrOfCompletedInstances");
				multiExe.removeVariable("nrOfInstances");
				multiExe.removeVariable(VariableConstants.NUMBER_OF_ACTIVE_INSTANCES);
				commandContext.getExecutionEntityManager().update(multiExe);
				logger.debug(String.format("恢复执行multi实例%s为执行实例，并删除子实例%s, 并删除会审变量", multiExe, actinst.getExecutionId()));
			}
			// The child execution is deleted whether or not the parent was still a multi-instance
			// root.
			commandContext.getExecutionEntityManager().delete(actinst.getExecutionId());
		}
	}

	/**
	 * Besides collecting ids, queues the automatic activity's task for deletion in deleteTask when
	 * it has one.
	 */
	@Override
	public void reverseAutoActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
			Map<Long, ExecutionEntity> executionMap) {
		super.reverseAutoActInstIter(commandContext, actinst, executionMap);
		collectedUsedIds(commandContext, actinst, executionMap);
		Long taskId = actinst.getTaskId();
		if (WfUtils.isNotEmpty(taskId)) {
			taskIds.add(taskId);
		}

	}

	/**
	 * Records the instance, its source element and its execution as deletion candidates; for the
	 * special activity type the multi-instance parent execution is added too, so deleteExecutions
	 * can remove it when nothing else uses it.
	 */
	private void collectedUsedIds(final CommandContext commandContext, final HistoricActivityInstanceEntity actinst,
			final Map<Long, ExecutionEntity> executionMap) {
		allActInstIds.add(actinst.getId());
		allFlowActInstIds.add(actinst.getSourceElementId());
		allUsedExecutionIds.add(actinst.getExecutionId());
		if ("YunzhijiaTask".equals(actinst.getActivityType())) {
			Long parentExeId = yzjMultiExecutions.get(actinst.getActivityId());
			allUsedExecutionIds.add(parentExeId);
		}
	}

	/**
	 * All deletions run here, after the base reversal of current instances, because this is where
	 * every collected id is available.
	 */
	@Override
	public void reverseCurrentActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
		super.reverseCurrentActInst(commandContext, executionMap);
		deleteData(commandContext, executionMap);
	}

	/**
	 * Order matters: tasks go first so cleanupExecutions can still read their executions from
	 * executionMap, then dynamic resources and activity instances, then user records, then
	 * executions, and last the join counters and the reopening of join activity instances.
	 */
	private void deleteData(final CommandContext commandContext, final Map<Long, ExecutionEntity> executionMap) {
		deleteTask(commandContext, executionMap);
		deleteDynResourceAndActInst(commandContext);
		HiUserActInstEntityManager hiUserActInstMgr = commandContext.getHiUserActInstEntityManager();
		for (Long id : allHiuserInstIds) {
			hiUserActInstMgr.delete(id);
		}
		logger.debug("删除hiuser:" + WfUtils.listToString(allHiuserInstIds, "，"));
		deleteExecutions(commandContext, executionMap);
		backJoinVarsAndActinst(commandContext, executionMap);
	}

	/**
	 * 删除任务
	 * 
	 * @param commandContext
	 */
	private void deleteTask(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
		// Nothing happens when no task was collected. The process is resolved from the first task
		// found, so all tasks are taken to belong to this one process instance; the id loop below
		// still runs even if no runtime task was found.
		if (!taskIds.isEmpty()) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
			if (!tasks.isEmpty()) {
				Process process = ProcessDefinitionUtil.getProcess(tasks.get(0).getProcessDefinitionId(),
						tasks.get(0).getProcessInstanceId());
				for (TaskEntity task : tasks) {
					cleanupExecutions(process.getFlowElement(task.getTaskDefinitionKey()),
							executionMap.get(task.getExecutionId()), commandContext);
				}
			}
			TaskHelper taskHelper = commandContext.getTaskHelper();
			CommentEntityManager commentMgr = commandContext.getCommentEntityManager();
			HistoricIdentityLinkEntityManager historicIdentityLinkMgr = commandContext
					.getHistoricIdentityLinkEntityManager();
			HistoricVariableInstanceEntityManager historicVariableMgr = commandContext
					.getHistoricVariableInstanceEntityManager();
			logger.debug("delete task 、hitask 、identityLink、comment、variable、" + WfUtils.listToString(taskIds, ","));
			// For each task id, the task itself plus its historic identity links, comments and
			// historic variables are removed with the same reason text.
			for (Long taskId : taskIds) {
				taskHelper.deleteTask(taskId, "task withdraw", true);
				historicIdentityLinkMgr.deleteHistoricIdentityLinksByTaskId(taskId);
				commentMgr.deleteCommentsByTaskId(taskId);
				historicVariableMgr.deleteHistoricVariableInstancesByTaskId(taskId);
			}
		}
	}

	/**
	 * Dynamic resources of this process instance whose activity-instance id is one of the
	 * collected source element ids are deleted together with their dynamic sequence flow; then
	 * both id lists are deleted as historic activity instances.
	 */
	private void deleteDynResourceAndActInst(CommandContext commandContext) {
		HistoricActivityInstanceEntityManager activityInstanceMgr = commandContext
				.getHistoricActivityInstanceEntityManager();
		if (!allFlowActInstIds.isEmpty()) {
			DynamicResourceEntityManager dynamicResourceEntityManager = commandContext
					.getDynamicResourceEntityManager();
			List<DynamicResourceEntity> dynamicResources = dynamicResourceEntityManager
					.findByProcessInstanceId(procInstance.getProcessInstanceId());
			DynamicProcessDefinitionHelper dynProcessHelper = commandContext.getProcessEngineConfiguration()
					.getDynamicProcessDefinitionHelper();
			// A null or empty resource list skips resource cleanup but still deletes the collected
			// activity instances.
			if (dynamicResources != null && !dynamicResources.isEmpty()) {
				for (DynamicResourceEntity d : dynamicResources) {
					if (allFlowActInstIds.contains(d.getActivityInstanceId())) {
						logger.debug("delete dynResource " + d + "-" + d.getActivityInstanceId());
						dynamicResourceEntityManager.delete(d);
						dynProcessHelper.deleteSequenceFlow(d.getProcessDefineId(), d.getProcessInstanceId(), d,
								"task withdraw");
					}
				}
			}
			for (Long id : allFlowActInstIds) {
				activityInstanceMgr.delete(id);
			}
			logger.debug("删除活动实例：" + WfUtils.listToString(allFlowActInstIds, ","));
		}
		if (!allActInstIds.isEmpty()) {
			for (Long id : allActInstIds) {
				activityInstanceMgr.delete(id);
			}
			logger.debug("删除活动实例：" + WfUtils.listToString(allActInstIds, ","));
		}
	}

	/**
	 * 删除执行实例
	 * 
	 * @param commandContext
	 * @param executionMap
	 */
	private void deleteExecutions(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
		// Finds historic activity instances of this process instance that run on a candidate
		// execution but are not among the withdrawn ones; those executions are still in use and
		// are kept. For example, with candidates 11 and 12 and a surviving instance on 12, only 11
		// is deleted.
		QFilter exeQfilter = new QFilter("executionId", "in", allUsedExecutionIds);
		QFilter proQfilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
		Set<Long> usedActInstIds = new HashSet<>(allActInstIds);
		usedActInstIds.addAll(allFlowActInstIds);
		QFilter idQfilter = new QFilter("id", "not in", usedActInstIds);
		List<HistoricActivityInstanceEntity> hasUsedExeIdActInsts = commandContext
				.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { proQfilter, idQfilter, exeQfilter });
		Set<Long> usedExecutionIds = new HashSet<>(16);
		for (HistoricActivityInstanceEntity i : hasUsedExeIdActInsts) {
			usedExecutionIds.add(i.getExecutionId());
		}
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
		for (Long exeId : allUsedExecutionIds) {
			if (!usedExecutionIds.contains(exeId)) {
				ExecutionEntity exe = executionMap.get(exeId);
				// Candidates missing from executionMap are skipped.
				if (exe != null) {
					executionMgr.deleteExecutionAndRelatedData(exe, "task withdraw", true);
				}
			}
		}
	}

	/**
	 * 清理子执行实例
	 * 
	 * @param currentFlowElement
	 * @param execution
	 * @param commandContext
	 */
	protected void cleanupExecutions(FlowElement currentFlowElement, ExecutionEntity execution,
			CommandContext commandContext) {
		// Acts only on an Activity with boundary events: child executions of the task's execution
		// that sit on a cancel boundary event are kept, every other child is deleted. Without
		// boundary events no child is touched; with them, execution must not be null.
		if (currentFlowElement instanceof Activity) {
			Activity activity = (Activity) currentFlowElement;
			if (CollectionUtil.isNotEmpty(activity.getBoundaryEvents())) {
				List<String> notToDeleteEvents = new ArrayList<>();
				for (BoundaryEvent event : activity.getBoundaryEvents()) {
					// Only the first event definition decides whether the boundary event counts as
					// a cancel event.
					if (CollectionUtil.isNotEmpty(event.getEventDefinitions())
							&& event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
						notToDeleteEvents.add(event.getId());
					}
				}
				logger.debug("收集的events：" + WfUtils.listToString(notToDeleteEvents, ""));
				Collection<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
						.findChildExecutionsByParentExecutionId(execution.getId());
				for (ExecutionEntity childExecution : childExecutions) {
					if (childExecution.getCurrentFlowElement() != null
							&& notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
						continue;
					}
					logger.debug(String.format("delete Execution %s", childExecution));
					commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(childExecution, null,
							false);
				}
			}
		}
	}

	/**
	 * For each join flag, the withdrawn count is subtracted from the stored arrived count. A
	 * result below 1 removes both the arrived count and the first-entered execution; otherwise the
	 * smaller count is stored. For example, stored 3 minus 1 leaves 2, while stored 1 minus 1
	 * clears the join. Then ended activity instances of the same joins that are not being
	 * withdrawn are reopened, and their executions are pointed back at them.
	 */
	private void backJoinVarsAndActinst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
		HistoricActivityInstanceEntityManager activityInstanceMgr = commandContext
				.getHistoricActivityInstanceEntityManager();
		if (nodesDeleteNoOfArrived.isEmpty()) {
			return;
		}
		logger.debug(WfUtils.mapToString(nodesDeleteNoOfArrived));
		for (Map.Entry<String, Integer> entry : nodesDeleteNoOfArrived.entrySet()) {
			String joinFlag = entry.getKey();
			// The stored count is unboxed, so a flag collected here is expected to have an arrived
			// count.
			int noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, procInstance);
			noOfArrived -= entry.getValue();
			if (noOfArrived < 1) {
				ForkJoinUtils.removeNoOfArrived(joinFlag, procInstance);
				ForkJoinUtils.removeFirstEnterJoinExecution(joinFlag, procInstance);
				logger.debug(String.format("删除汇聚数目：" + joinFlag));
			} else {
				ForkJoinUtils.setNoOfArrived(joinFlag, procInstance, noOfArrived);
				logger.debug(String.format("恢复汇聚数目：" + joinFlag + noOfArrived));
			}
		}
		QFilter procFilter = new QFilter("processInstanceId", "=", procInstId);
		QFilter flagFilter = new QFilter("joinFlag", "in", nodesDeleteNoOfArrived.keySet());
		QFilter idsFilter = new QFilter("id", "not in", allActInstIds);
		QFilter endFilter = new QFilter("endTime", "is not null", null);
		List<HistoricActivityInstanceEntity> actInstNeedSetEndTimeNull = activityInstanceMgr
				.findByQueryFilters(new QFilter[] { procFilter, idsFilter, flagFilter, endFilter });
		for (HistoricActivityInstanceEntity actInst : actInstNeedSetEndTimeNull) {
			actInst.setTaskId(null);
			actInst.setEndTime(null);
			actInst.setDurationInMillis(0L);
			actInst.setTargetElementId(0L);
			actInst.setAssigneeId(0L);
			// The execution of each reopened instance is expected in executionMap.
			ExecutionEntity execution = executionMap.get(actInst.getExecutionId());
			execution.setCurrentActInstId(actInst.getId());
			execution.setActivityId(actInst.getActivityId());
			execution.setActivityName(actInst.getActivityName());
			commandContext.getExecutionEntityManager().update(execution);
			activityInstanceMgr.update(actInst);
		}
		logger.debug("恢复汇聚节点活动实例：" + WfUtils.listToString(actInstNeedSetEndTimeNull, ","));
	}

	/**
	 * Adds nothing to the base collection.
	 */
	@Override
	protected void collectCurrentAndAutoActInsts(List<HiUserActInstEntity> userActInsts,
			List<Long> currentNodeActInstIds, List<Long> autoActInstIds,
			List<HistoricActivityInstanceEntity> allActInsts) {
		super.collectCurrentAndAutoActInsts(userActInsts, currentNodeActInstIds, autoActInstIds, allActInsts);
	}

	/**
	 * Replaces the base behaviour entirely; automatic instances are already deleted in deleteData,
	 * so this step only rewinds path JSON for joins.
	 */
	@Override
	public void reverseAutoActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
		backAutoJoinNodeUserActInst(commandContext);
	}

	/**
	 * Finds open user records of this process that sit on one of the first-entered join executions
	 * and are not being withdrawn. Each one is moved back to the first path entry whose join flag
	 * is being rewound, and its path is cut to the entries before it. Example: path [A, B(F), C]
	 * with F in firstExeIds gives index 2, the current node becomes B and the path becomes [A].
	 */
	private void backAutoJoinNodeUserActInst(CommandContext commandContext) {
		if (firstExeIds.isEmpty()) {
			return;
		}
		QFilter currentExeFilter = new QFilter("currentExecutionId", "in", firstExeIds.values());
		QFilter proInstFilter = new QFilter("proInstId", "=", procInstance.getProcessInstanceId());
		QFilter endTimeFilter = new QFilter("endTime", "is null", null);
		QFilter notIdFilter = new QFilter("id", "not in", allHiuserInstIds);
		HiUserActInstEntityManager userActInstMgr = commandContext.getHiUserActInstEntityManager();
		List<HiUserActInstEntity> needUpdCurExeIds = userActInstMgr.findByQueryFilters(new QFilter[] { proInstFilter,
				currentExeFilter, endTimeFilter, notIdFilter });
		logger.debug("恢复patchJson：" + WfUtils.listToString(needUpdCurExeIds, ","));
		for (HiUserActInstEntity userInst : needUpdCurExeIds) {
			String pjStr = userInst.getPathJson();
			// A record with an empty path has nothing to rewind.
			if (pjStr.isEmpty()) {
				continue;
			}
			List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pjStr, PathJson.class);
			int index = 0;
			boolean needSubPj = false;
			for (PathJson p : pathJsons) {
				index++;
				// Entries without a join flag, or with a flag not being rewound, are passed over;
				// index still counts them, so it ends as the 1-based position of the match.
				if (!WfUtils.isNotEmpty(p.getJoinFlag()) || !firstExeIds.containsKey(p.getJoinFlag())) {
					continue;
				}
				userInst.setCurrentActId(p.getNodeId());
				userInst.setCurrentActinstId(p.getActInstId());
				userInst.setCurrentExecutionId(p.getExecutionId());
				needSubPj = true;
				break;
			}
			if (needSubPj) {
				String pjson = "";// 长度为1时，恢复后没有其他节点，设为空
				// With index 1 the matched entry was the first one, so no earlier entry remains
				// and the path stays empty.
				if (index > 1) {
					pjson = SerializationUtils.toJsonString(pathJsons.subList(0, index - 1));
				}
				userInst.setPathJson(pjson);
				userActInstMgr.update(userInst);
			}
		}
		logger.debug("恢复patchJson：" + WfUtils.listToString(needUpdCurExeIds, ","));

	}

	/**
	 * 任务，变量，执行实例teatvalue恢复
	 * 
	 * @param commandContext
	 * @param procInstance
	 * @param hiTask
	 * @param procInstId
	 */
	private void recoverProcHiTask(CommandContext commandContext, ExecutionEntity procInstance,
			HistoricTaskInstanceEntity hiTask, Long procInstId) {
		// With no historic task nothing is restored. Otherwise fork/join keys are fixed first,
		// then the activity instance, then the execution that depends on it, then end listeners,
		// the task, the user records and, only when a user record matched, the last-deal-node
		// variable taken from the first record's previous user node.
		if (hiTask == null) {
			return;
		}
		withdrawContext.getOperationLog()
				.append(ResManager.loadKDString("恢复任务：", "BackPreTaskWithdrawOp_0", "bos-wf-engine", new Object[0]))
				.append(hiTask.getName());
		String historicTaskActId = hiTask.getTaskDefinitionKey();
		Long recoverExeId = hiTask.getExecutionId();
		Long hiTaskId = hiTask.getId();
		logger.debug(String.format("恢复任务%s-%s-%s", historicTaskActId, hiTaskId, recoverExeId));
		// 处理noofarrived和joinflag
		dealRejectKeyAndNoOfShould(commandContext);
		// 恢复执行实例、活动实例
		Long proInstId = hiTask.getProcessInstanceId();
		HistoricActivityInstanceEntity hiTaskActInst = recoverHistoricActinst(commandContext, hiTask, proInstId);
		ExecutionEntity recoverExe = recoverExecution(commandContext, hiTask, proInstId, hiTaskActInst);

		// 执行撤回end监听
		Long hiTaskActInstId = hiTaskActInst.getId();
		executeWithdrawExecutionListeners(commandContext, recoverExe, "end", historicTaskActId, hiTaskActInstId);

		// 恢复任务、处理人、message须
		recoverTask(commandContext, hiTask, recoverExeId, hiTaskId, recoverExe);
		List<HiUserActInstEntity> recoverUserActInsts = recoverUserActInsts(commandContext, procInstId, hiTaskActInst);
		if (!recoverUserActInsts.isEmpty()) {
			// 恢复变量
			recoverVars(commandContext, procInstance, hiTaskActInst, recoverExe, hiTaskId,
					recoverUserActInsts.get(0).getLastUserNodeActId());
		}
	}

	/**
	 * 处理forkjoin相关的变量
	 * 
	 * @param commandContext
	 */
	private void dealRejectKeyAndNoOfShould(CommandContext commandContext) {
		// Walks breadth-first over the node graph from linedNode, starting at the previous user
		// node, with usedNodes stopping revisits. A node with several successors is a fork and
		// gets resetJoinRejectKeyOrRemoveforkVar plus one pass in throughCycle. Otherwise the
		// fork-structure strings of the node and its successor choose the operation queued for
		// opForkVar.
		Node lastNode = linedNode();
		Process process = ProcessDefinitionUtil.getProcess(procInstance.getProcessDefinitionId(),
				procInstance.getProcessInstanceId());
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();

		Map<String, List<String>> forkNodeDealInfo = new HashMap<>();
		Map<String, Integer> throughCycle = new HashMap<>();
		LinkedList<Node> line = new LinkedList<Node>();
		Set<Node> usedNodes = new HashSet<>();
		line.add(lastNode);
		usedNodes.add(lastNode);
		int i = 0;
		while (!line.isEmpty()) {
			// The counter stops the walk after 29 nodes; the operations gathered so far are still
			// applied.
			if (++i < 30) {
				Node node = line.pop();

				List<Node> nextNodes = node.getNextNodes();
				if (nextNodes.isEmpty()) {
					continue;
				} else {
					boolean addNextNode = false;
					for (Node n : nextNodes) {
						// addNextNode tells later code whether this step reached a node not seen
						// before.
						if (usedNodes.add(n)) {
							addNextNode = true;
							line.add(n);
						}
					}
					if (nextNodes.size() > 1) {
						addForkDealInfo(forkNodeDealInfo, node.getId(), "resetJoinRejectKeyOrRemoveforkVar");
						String forkId = node.getId();
						Integer cycle = throughCycle.get(forkId);
						if (cycle == null) {
							throughCycle.put(forkId, 1);
						} else {
							throughCycle.put(forkId, ++cycle);
						}
					} else {
						Node nextNode = nextNodes.get(0);
						NodeForkJoinModel model = models.get(node.getId());
						NodeForkJoinModel nextModel = models.get(nextNode.getId());
						// If either node has no fork/join model the method returns at once, and
						// opForkVar is not run at all.
						if (model == null || nextModel == null) {
							return;
						}
						String struct = model.getForkStructure();
						String nextStruct = nextModel.getForkStructure();
						// Equal structures mean both nodes sit at the same branch level; a join
						// node there gets removeJoinRejectKey queued on its paired fork.
						if (struct.equals(nextStruct)) {
							// 内部节点内部节点，当前是聚合节点，删除聚合flag
							if (model.isJoinNode()) {
								addForkDealInfo(forkNodeDealInfo, model.getPairForkNodeId(), "removeJoinRejectKey");
							}
						} else if (struct.contains(nextStruct)) {
							// 分叉内部，当前是分叉节点，删除当前分支标志
							if (!model.getLatestJoinNode().equals(nextNode.getId())) {
								// The successor is outside the node's branch but is not the node's
								// latest join, so the latest fork's branch key is queued for
								// removal.
								addForkDealInfo(forkNodeDealInfo, model.getLatestForkNode(), "removeRejectKey");
								if (model.isJoinNode()) {
									addForkDealInfo(forkNodeDealInfo, model.getPairForkNodeId(),
											"removeJoinRejectKey");
								}
							} else {
								// Reaching the node's own latest join for the first time counts as
								// one more pass through the latest fork.
								if (addNextNode) {
									String forkId = model.getLatestForkNode();
									Integer cycle = throughCycle.get(forkId);
									if (cycle == null) {
										throughCycle.put(forkId, 1);
									} else {
										throughCycle.put(forkId, ++cycle);
									}
								}
							}
						} else {
							// In any other case the successor is deeper than the node, so the
							// node's own reject key is queued for reset.
							addForkDealInfo(forkNodeDealInfo, node.getId(), "resetRejectKey");
						}
					}
				}
			} else {
				logger.warn("这里不正常，自动节点超过20个！");
				break;
			}
		}
		opForkVar(commandContext, process, forkNodeDealInfo, throughCycle, models);
	}

	/**
	 * Appends an operation to the fork's list, creating the list on first use; the list keeps walk
	 * order, which opForkVar replays backwards.
	 */
	private void addForkDealInfo(Map<String, List<String>> forkNodeDealInfo, String forkId, String dealInfo) {
		List<String> infos = forkNodeDealInfo.get(forkId);
		if (infos == null) {
			infos = new ArrayList<>();
			forkNodeDealInfo.put(forkId, infos);
		}
		infos.add(dealInfo);
	}

	/**
	 * For each fork: a pass type of "all" only drops the should-survive count. Otherwise the
	 * queued operations are replayed from last to first into a count: removeRejectKey subtracts 1,
	 * resetRejectKey adds 1, and a removed or restored join key forces 2. The count and the number
	 * of passes then decide whether the fork goes back to an earlier cycle, keeps its current
	 * cycle with a restored key, or has its key removed.
	 */
	private void opForkVar(CommandContext commandContext, Process process, Map<String, List<String>> forkNodeDealInfo,
			Map<String, Integer> throughCycle, Map<String, NodeForkJoinModel> models) {
		for (Map.Entry<String, List<String>> entry : forkNodeDealInfo.entrySet()) {
			String forkId = entry.getKey();
			FlowNode forkNode = (FlowNode) process.getFlowElement(forkId);
			if ("all".equals(forkNode.getPassTypeAfterInnerReject())) {
				deleteForkNoofShould(forkId, process);
				continue;
			}
			List<String> ops = entry.getValue();
			int count = 0;
			// Replay goes backwards, so a later assignment of 2 overrides any increments made
			// before it.
			for (int i = ops.size() - 1; i > -1; i--) {
				String op = ops.get(i);
				switch (op) {
					case "removeRejectKey":
						count--;
						break;
					case "resetRejectKey":
						count++;
						break;
					case "removeJoinRejectKey":
						int curCycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
						String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(forkId, curCycle, procInstance);
						if (WfUtils.isNotEmpty(joinRejectKey) && joinRejectKey.startsWith("JOIN_")) {
							ForkJoinUtils.removeJoinNodeRejectKey(forkId, curCycle, procInstance, true);
							count = 2;
						}
						break;
					case "resetJoinRejectKeyOrRemoveforkVar":
						if (recoverRejectKey(forkId, commandContext, true)) {
							count = 2;
						} else {
							deleteForkNoofShould(forkId, process);
						}
						break;
					default:
						break;
				}
			}
			int cycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
			// A negative count means branch keys were removed more often than reset, so the
			// current cycle's key is removed and no restore is tried.
			if (count < 0) {
				// 若是小于0，则在计算时已经对分叉删除分支key了，在这里再还原就不对了
				ForkJoinUtils.removeJoinNodeRejectKey(forkId, ForkJoinUtils.getEnterForkCycle(forkId, procInstance),
						procInstance, true);
				continue;
			}
			Integer tmpCycle = throughCycle.get(forkId);
			if (tmpCycle != null) {
				// Two passes through a fork count as one cycle, so throughCycle 2 gives 1 and 3
				// also gives 1; a fork never passed gives -1.
				tmpCycle = tmpCycle / 2;
			} else {
				tmpCycle = -1;
			}
			if ((cycle > tmpCycle) && cycle != 1) {
				// Example: current cycle 3 and throughCycle 2 give tmpCycle 1 and beforeCycle 2,
				// so the reject key saved for cycle 2 is looked up.
				int beforeCycle = cycle - tmpCycle;
				QFilter procFilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
				String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkId, procInstance), beforeCycle,
						VariableConstants.FORK_REJECTKEY);
				QFilter keyFilter = new QFilter("name", "=", key);
				HistoricVariableInstanceEntityManager historicVariableManager = commandContext
						.getHistoricVariableInstanceEntityManager();
				List<HistoricVariableInstanceEntity> vars = historicVariableManager.findByQueryFilters(
						new QFilter[] { procFilter, keyFilter }, historicVariableManager.getSelectFields(),
						"createdate desc");
				// Without a saved non-empty key for the earlier cycle, this fork is left as it is.
				if (vars == null || vars.isEmpty() || WfUtils.isEmptyString(vars.get(0).getValue())) {
					continue;
				}
				String beforeRejectKey = (String) vars.get(0).getValue();
				String rejectKey = ForkJoinUtils.getJoinNodeRejectKey(forkId, cycle, procInstance);
				// When the key is moved, the current cycle's key is removed, the earlier key and
				// cycle are restored, and that cycle's join arrived count becomes its
				// should-survive count minus 1 when that value is above 1.
				if ((count == 0 && WfUtils.isNotEmpty(rejectKey)) || count > 0) {
					ForkJoinUtils.removeJoinNodeRejectKey(forkId, cycle, procInstance, true);
					ForkJoinUtils.setJoinNodeRejectKey(forkId, beforeCycle, procInstance, beforeRejectKey);
					ForkJoinUtils.setEnterForkCycle(forkId, procInstance, beforeCycle);
					if (models.get(forkId) != null) {
						// Same "fork$cycle$pairJoin" flag format as deleteForkNoofShould builds.
						String joinFlag = forkId + "$" + beforeCycle + "$" + models.get(forkId).getPairJoinNodeId();
						int noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procInstance);
						if (noOfShouldSurvive > 1) {
							ForkJoinUtils.setNoOfArrived(joinFlag, procInstance, noOfShouldSurvive - 1);
						}
					}
				}
			} else {
				// At cycle 1, or when the passes cover the current cycle, only a non-zero count
				// triggers a restore of the current cycle's key, with no join-prefix check.
				if (count != 0) {
					recoverRejectKey(forkId, commandContext, false);
				}
			}
		}

	}

	/**
	 * Builds a node graph from each withdrawn record: its previous user node, then its path
	 * entries, then its current node, chained in that order. Nodes are keyed by join flag when one
	 * is set and by activity instance id otherwise, so branches arriving at one join merge into a
	 * single node. It returns the previous node of the last record processed, or null for an empty
	 * list.
	 */
	private Node linedNode() {
		LinkedHashMap<String, Node> nodes = new LinkedHashMap<String, Node>();
		Node lastNode = null;
		for (HiUserActInstEntity userAct : userActInsts) {
			String lastNodeId = userAct.getLastUserNodeActId();
			Long lastActInstId = userAct.getLastNodeActinstId();
			// The id is turned into a string so it shares one map with the join-flag keys.
			lastNode = nodes.get(String.valueOf(lastActInstId));
			if (lastNode == null) {
				lastNode = new Node(lastNodeId);
				nodes.put(String.valueOf(lastActInstId), lastNode);
			}
			Node preNode = lastNode;
			String pathJsonStr = userAct.getPathJson();
			if (WfUtils.isNotEmpty(pathJsonStr)) {
				List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pathJsonStr, PathJson.class);
				for (PathJson pathJson : pathJsons) {
					String nodeId = pathJson.getNodeId();
					String key = WfUtils.isNotEmpty(pathJson.getJoinFlag()) ? pathJson.getJoinFlag()
							: String.valueOf(pathJson.getActInstId());
					Node node = nodes.get(key);
					if (node == null) {
						node = new Node(nodeId);
						nodes.put(key, node);
					}
					preNode.addNextNode(node);
					preNode = node;
				}
			}
			String curNodeId = userAct.getCurrentActId();
			String key = WfUtils.isNotEmpty(userAct.getJoinFlag()) ? userAct.getJoinFlag()
					: String.valueOf(userAct.getCurrentActinstId());
			Node curNode = nodes.get(key);
			if (curNode == null) {
				curNode = new Node(curNodeId);
				nodes.put(key, curNode);
			}
			preNode.addNextNode(curNode);
		}
		// Logging failures are caught so that printing the graph cannot stop the withdraw.
		try {
			logger.debug(WfUtils.mapToString(nodes));
		} catch (Exception e) {
			logger.debug(WfUtils.getExceptionStacktrace(e));
		}
		return lastNode;
	}

	/**
	 * Restores the current cycle's join reject key from the newest historic value of the variable
	 * named number_cycle_FORK_REJECTKEY. In join mode only values starting with "JOIN_" are
	 * accepted. Returns true when a key was written and false when no usable value exists.
	 */
	public boolean recoverRejectKey(String forkId, CommandContext commandContext, boolean isJoin) {
		int cycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
		QFilter procFilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
		String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkId, procInstance), cycle,
				VariableConstants.FORK_REJECTKEY);
		QFilter keyFilter = new QFilter("name", "=", key);
		HistoricVariableInstanceEntityManager historicVariableManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		List<HistoricVariableInstanceEntity> var = historicVariableManager.findByQueryFilters(
				new QFilter[] { procFilter, keyFilter }, historicVariableManager.getSelectFields(), "createdate desc");
		if (!var.isEmpty() && WfUtils.isNotEmptyString(var.get(0).getValue())) {
			String rejectKey = (String) var.get(0).getValue();
			if (!isJoin || rejectKey.startsWith("JOIN_")) {
				ForkJoinUtils.setJoinNodeRejectKey(forkId, cycle, procInstance, rejectKey);
				logger.debug(forkId + "JoinNodeRejectKey已恢复：" + rejectKey);
				return true;
			}
		}
		return false;

	}

	/**
	 * Rebuilds the join flag as fork$cycle$pairJoin and removes its should-survive count; for
	 * example fork F1 in cycle 2 paired with J1 gives "F1$2$J1". The fork must have a fork/join
	 * model.
	 */
	private void deleteForkNoofShould(String pathNodeId, Process process) {
		int cycle = ForkJoinUtils.getEnterForkCycle(pathNodeId, procInstance);
		StringBuilder joinNodeId = new StringBuilder();
		joinNodeId.append(pathNodeId);
		joinNodeId.append("$");
		joinNodeId.append(cycle);
		joinNodeId.append("$");
		String string = process.getForkJoinModels().get(pathNodeId).getPairJoinNodeId();
		joinNodeId.append(string);
		String joinFlag = joinNodeId.toString();
		logger.debug("删除到达数量" + joinFlag);
		ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, procInstance);
	}

	/**
	 * 恢复执行实例对应的hiuserAct
	 *
	 * @param commandContext
	 * @param procInstId
	 * @param hiTaskActInst
	 * @return
	 */
	private List<HiUserActInstEntity> recoverUserActInsts(CommandContext commandContext, Long procInstId,
			HistoricActivityInstanceEntity hiTaskActInst) {
		// Reopens the user records on the restored activity instance. When that instance has a
		// join flag, all records with the same flag are matched instead, since several branches
		// share one join. Each match gets its end time cleared.
		Long hiTaskActInstId = hiTaskActInst.getId();
		QFilter userProcF = new QFilter("proInstId", "=", procInstId);
		QFilter curActInstF = new QFilter("currentActInstId", "=", hiTaskActInstId);
		if (WfUtils.isNotEmpty(hiTaskActInst.getJoinFlag())) {
			curActInstF = new QFilter("joinFlag", "=", hiTaskActInst.getJoinFlag());
		}
		HiUserActInstEntityManager hiUserActInstMgr = commandContext.getHiUserActInstEntityManager();
		List<HiUserActInstEntity> recoverUserActInsts = hiUserActInstMgr
				.findByQueryFilters(new QFilter[] { userProcF, curActInstF });
		for (HiUserActInstEntity i : recoverUserActInsts) {
			i.setEndTime(null);
			hiUserActInstMgr.update(i);
		}
		logger.debug("恢复hiuser%s" + WfUtils.listToString(recoverUserActInsts, ","));
		return recoverUserActInsts;
	}

	/**
	 * Puts the historic task back into an open, pending state and recreates the runtime task from
	 * it, attaching the task to the execution before the listeners run, because
	 * executeWithdrawTaskListeners reads the task through the execution. Then it fires the restore
	 * event, resets the to-do message, deletes the task's comments and saves the historic task.
	 */
	private void recoverTask(CommandContext commandContext, HistoricTaskInstanceEntity hiTask, Long recoverExeId,
			Long hiTaskId, ExecutionEntity recoverExe) {
		logger.debug("恢复任务 :" + hiTask);
		hiTask.setEndTime(null);
		hiTask.setDurationInMillis(0L);
		hiTask.setRealDurationInMillis(0L);
		hiTask.setHandleState("willApproval");
		hiTask.setExecutionType("byHand");
		TaskEntity task = commandContext.getTaskEntityManager().recoverTask(hiTask);
		recoverExe.setCurrentTask(task);

		// 调用回调，如会审任务撤回通知会审总结执行人
		dispatchTaskWithdrawRestoreListener(task);
		commandContext.getTaskEntityManager().changeTaskAssignee(task, null, null);
		commandContext.getMessageService().deleteDealToDoAndCreateToDo(hiTaskId);
		executeWithdrawTaskListeners(recoverExeId);
		commandContext.getCommentEntityManager().deleteCommentsByTaskId(hiTaskId);
		commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
		logger.debug("恢复任务、恢复处理人、创建待办消息、执行监听、删除处理意见。");
	}

	/**
	 * Points the execution again at the restored activity instance, task id, activity and flow
	 * element, and marks it active. The current task is cleared here and set again by recoverTask.
	 * The flow element is cast to Activity, so the task definition key must name one.
	 */
	private ExecutionEntity recoverExecution(CommandContext commandContext, HistoricTaskInstanceEntity hiTask,
			Long proInstId, HistoricActivityInstanceEntity hiTaskActInst) {
		String historicTaskActId = hiTask.getTaskDefinitionKey();
		Long recoverExeId = hiTask.getExecutionId();
		Long hiTaskId = hiTask.getId();
		Long hiTaskActInstId = hiTaskActInst.getId();
		((HistoricTaskInstanceEntityImpl) hiTask).setCurrentActInst(hiTaskActInstId);
		ExecutionEntity recoverExe = commandContext.getExecutionEntityManager().findById(recoverExeId);
		recoverExe.setCurrentActInstId(hiTaskActInstId);
		recoverExe.setCurrentTaskId(hiTaskId);
		recoverExe.setCurrentTask(null);
		recoverExe.setActivityId(historicTaskActId);
		recoverExe.setActive(true);
		Process process = ProcessDefinitionUtil.getProcess(hiTask.getProcessDefinitionId(), proInstId);
		FlowElement flowElement = process.getFlowElement(historicTaskActId);
		recoverExe.setCurrentFlowElement(flowElement);
		List<BoundaryEvent> boundaryEvents = ((Activity) flowElement).getBoundaryEvents();
		if (CollectionUtil.isNotEmpty(boundaryEvents)) {
			executeBoundaryEvents(boundaryEvents, recoverExe, commandContext);
		}

		// The "priority" variable is removed from the restored execution.
		recoverExe.removeVariable("priority");
		logger.debug("恢复当前execution。");
		return recoverExe;
	}

	/**
	 * Reopens every historic activity instance linked to the task and returns the one on the
	 * task's own execution, or the first found if none matches; at least one instance must exist.
	 */
	private HistoricActivityInstanceEntity recoverHistoricActinst(CommandContext commandContext,
			HistoricTaskInstanceEntity hiTask, Long proInstId) {
		QFilter procFilter = new QFilter("processInstanceId", "=", proInstId);
		QFilter taskFilter = new QFilter("taskId", "=", hiTask.getId());
		HistoricActivityInstanceEntityManager historicActivityManager = commandContext
				.getHistoricActivityInstanceEntityManager();
		List<HistoricActivityInstanceEntity> hiActInsts = historicActivityManager
				.findByQueryFilters(new QFilter[] { procFilter, taskFilter });
		HistoricActivityInstanceEntity hiTaskActInst = hiActInsts.get(0);
		for (HistoricActivityInstanceEntity actInst : hiActInsts) {
			if (actInst.getExecutionId().equals(hiTask.getExecutionId())) {
				hiTaskActInst = actInst;
			}
			actInst.setTargetElementId(null);
			actInst.setEndTime(null);
			actInst.setDurationInMillis(0L);
			actInst.setRealDurationInMillis(0L);
			historicActivityManager.update(actInst);
		}
		logger.debug("恢复当前活动实例" + WfUtils.listToString(hiActInsts, ","));
		return hiTaskActInst;
	}

	/**
	 * Deletes the historic variables bound to the task, then sets the last-deal-node variable of
	 * the restored execution, both runtime and historic, to the restored activity id, or to
	 * "start" when the previous user node id contains STARTSIGNAL. lastUserNodeActId must not be
	 * null.
	 */
	private void recoverVars(CommandContext commandContext, ExecutionEntity procInstance,
			HistoricActivityInstanceEntity hiTaskActInst, ExecutionEntity recoverExe, Long hiTaskId,
			String lastUserNodeActId) {
		Long procInstId = procInstance.getProcessInstanceId();
		Long recoverExeId = hiTaskActInst.getExecutionId();
		String historicTaskActId = hiTaskActInst.getActivityId();
		HistoricVariableInstanceEntityManager historicVarManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		historicVarManager.deleteHistoricVariableInstancesByTaskId(hiTaskId);
		QFilter varExecutionFilter = new QFilter("executionId", "=", recoverExeId);
		QFilter varProcFilter = new QFilter("processInstanceId", "=", procInstId);
		QFilter varNameFilter = new QFilter("name", "=", VariableConstants.LASTUSERDEALNODE);
		QFilter[] filters = { varProcFilter, varExecutionFilter, varNameFilter };
		List<VariableInstanceEntity> vars = commandContext.getVariableInstanceEntityManager()
				.findByQueryFilters(filters);
		String value = historicTaskActId;
		if (lastUserNodeActId.contains(STARTSIGNAL)) {
			value = "start";
		}
		for (VariableInstanceEntity var : vars) {
			var.setTextValue(value);
			commandContext.getVariableInstanceEntityManager().update(var);
		}
		// The same filter array is reused, so the historic query matches the runtime one on
		// process, execution and name.
		List<HistoricVariableInstanceEntity> hiVars = historicVarManager.findByQueryFilters(filters);
		for (HistoricVariableInstanceEntity var : hiVars) {
			var.setTextValue(value);
			historicVarManager.update(var);
		}
		logger.debug("恢复变量" + value);

	}

	/**
	 * 恢复任务时调用回调
	 *
	 * @param task
	 */
	private void dispatchTaskWithdrawRestoreListener(final TaskEntity task) {
		// The restore event is sent only when the engine's event dispatcher is enabled.
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			eventDispatcher
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASKWITHDRAW_RESTORE, task));
		}
	}

	/**
	 * 监听器执行
	 * 
	 * @param executionId
	 */
	private void executeWithdrawTaskListeners(Long executionId) {
		// Looks the execution up again through the current command context and fires the withdraw
		// task listeners for its current task with the "complete" event name.
		final CommandContext commandContext = Context.getCommandContext();
		final ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeWithdrawTaskListeners(execution.getCurrentTask(), "complete");

	}

	/**
	 * 边界事件执行
	 * 
	 * @param boundaryEvents
	 * @param execution
	 * @param commandContext
	 */
	private void executeBoundaryEvents(final Collection<BoundaryEvent> boundaryEvents, final ExecutionEntity execution,
			final CommandContext commandContext) {
		// For each boundary event that has a definition other than compensation, creates a
		// non-scope child of the restored execution, places it on the event and runs the event's
		// behaviour against that child.
		for (BoundaryEvent boundaryEvent : boundaryEvents) {

			if (CollectionUtil.isEmpty(boundaryEvent.getEventDefinitions())
					|| boundaryEvent.getEventDefinitions().get(0) instanceof CompensateEventDefinition) {
				// Boundary events without definition or with compensation definition are not executed.
				continue;
			}

			final ExecutionEntity childExecutionEntity = commandContext.getExecutionEntityManager()
					.createChildExecution(execution);
			childExecutionEntity.setParentId(execution.getId());
			childExecutionEntity.setCurrentFlowElement(boundaryEvent);
			childExecutionEntity.setScope(false);

			final ActivityBehavior boundaryEventBehavior = (ActivityBehavior) boundaryEvent.getBehavior();
			logger.debug(String.format("Executing boundary event activityBehavior %s with execution %s",
					boundaryEventBehavior.getClass(), childExecutionEntity.getId()));
			boundaryEventBehavior.execute(childExecutionEntity);
		}
	}
}
