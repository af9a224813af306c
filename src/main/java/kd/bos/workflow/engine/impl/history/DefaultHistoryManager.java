/*
 * Writes history rows for process instances, activity instances, tasks, identity links, variables,
 * dynamic resources and feedback as the runtime changes. Each write goes through the matching
 * entity manager of the current command context. Most methods first check the configured level:
 * process, activity, variable, resource and feedback records need at least ACTIVITY, while task
 * and identity-link records need at least AUDIT. The business-key update needs only a level other
 * than NONE. A null level records nothing. Activity instances are chained through source and
 * target ids and through the execution's current activity-instance id. Lookups, the user-node
 * trail and the path between user nodes all depend on that chain.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 历史记录管理的默认实现：按历史级别把流程实例、活动实例、任务、参与人、变量、动态资源和反馈的变化写入历史表。
 * 历史级别为 none 时不记录。
 */
public class DefaultHistoryManager implements HistoryManager {

	private static Log logger = LogFactory.getLog(DefaultHistoryManager.class);

	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public DefaultHistoryManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Resolved on every call from the current command context, so these methods only work while a
	 * command is running.
	 */
	protected CommandContext getCommandContext() {
		return Context.getCommandContext();
	}

	protected boolean isHistoryLevelAtLeast(HistoryLevel level) {
		HistoryLevel historyLevel = processEngineConfiguration.getHistoryLevel();
		// A null level counts as below every level.
		return historyLevel != null && historyLevel.isAtLeast(level);
	}

	@Override
	public boolean isHistoryEnabled() {
		HistoryLevel historyLevel = processEngineConfiguration.getHistoryLevel();
		// This check is looser than isHistoryLevelAtLeast: any non-null level other than NONE
		// counts as enabled.
		return historyLevel != null && historyLevel != HistoryLevel.NONE;
	}

	// process instance ///////////////////////////////////////////////////

	@Override
	public void recordProcessInstanceEnd(Long processInstanceId, String deleteReason, String endType, String activityId) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricProcessInstanceEntity historicProcessInstance = getCommandContext()
				.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
		// A process instance without a history row is skipped silently, as in the other update
		// methods.
		if (historicProcessInstance != null) {
			historicProcessInstance.markEnded(deleteReason);
			historicProcessInstance.setEndActivityId(activityId);
			historicProcessInstance.setEndType(endType);
			getCommandContext().getHistoricProcessInstanceEntityManager().update(historicProcessInstance, false);
		}
	}

	@Override
	public void recordProcessInstanceNameChange(Long processInstanceId, ILocaleString newName) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricProcessInstanceEntity historicProcessInstance = getCommandContext()
				.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
		if (historicProcessInstance != null) {
			historicProcessInstance.setName(newName);
			getCommandContext().getHistoricProcessInstanceEntityManager().update(historicProcessInstance, false);
		}
	}

	@Override
	public void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement startElement) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricProcessInstanceEntity historicProcessInstance = getCommandContext()
				.getHistoricProcessInstanceEntityManager().create(processInstance);
		// A null start element leaves the start activity id empty.
		historicProcessInstance.setStartActivityId(startElement != null ? startElement.getId() : null);
		getCommandContext().getHistoricProcessInstanceEntityManager().insert(historicProcessInstance, false);
	}

	/**
	 * 子流程实例开始：记录其历史流程实例，并在上级执行当前的活动实例上记下被调用的流程实例
	 */
	@Override
	public void recordSubProcessInstanceStart(ExecutionEntity parentExecution, ExecutionEntity subProcessInstance,
			FlowElement initialElement) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricProcessInstanceEntity historicProcessInstance = getCommandContext()
				.getHistoricProcessInstanceEntityManager().create(subProcessInstance);
		historicProcessInstance.setStartActivityId(initialElement != null ? initialElement.getId() : null);
		getCommandContext().getHistoricProcessInstanceEntityManager().insert(historicProcessInstance, false);

		// The activity instance the parent execution currently stands on receives the called
		// instance id, which links caller and callee in history.
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(parentExecution);
		if (activityInstance != null) {
			// Without a process instance id, the subprocess execution's own id is used.
			activityInstance.setCalledProcessInstanceId(subProcessInstance.getProcessInstanceId() != null
					? subProcessInstance.getProcessInstanceId() : subProcessInstance.getId());
			getCommandContext().getHistoricActivityInstanceEntityManager().update(activityInstance, false);
		}
	}

	@Override
	public void updateProcessBusinessKeyInHistory(ExecutionEntity processInstance) {
		// Uses the looser enabled check, so business keys are kept at any level except NONE.
		if (!isHistoryEnabled()) {
			return;
		}
		HistoricProcessInstanceEntity historicProcessInstance = getCommandContext()
				.getHistoricProcessInstanceEntityManager().findById(processInstance.getId());
		if (historicProcessInstance != null) {
			historicProcessInstance.setBusinessKey(processInstance.getProcessInstanceBusinessKey());
			getCommandContext().getHistoricProcessInstanceEntityManager().update(historicProcessInstance, false);
		}
	}

	// activity instance //////////////////////////////////////////////////

	@Override
	public void recordActivityStart(ExecutionEntity executionEntity) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		// An execution that has no activity id or no current flow element gets no activity
		// instance.
		if (executionEntity.getActivityId() != null && executionEntity.getCurrentFlowElement() != null) {
			createHistoricActivityInstanceEntity(executionEntity);
		}
	}

	/**
	 * 为执行实例当前节点新建并插入活动实例，记为上一个活动实例的目标，并把它记为执行实例的当前活动实例
	 */
	@Override
	public HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution) {
		HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity activityInstance = manager.create();
		// Without a process instance id, the execution's own id is used as the process instance
		// id.
		Long processInstanceId = execution.getProcessInstanceId() != null ? execution.getProcessInstanceId()
				: execution.getId();
		activityInstance.setProcessDefinitionId(execution.getProcessDefinitionId());
		activityInstance.setProcessInstanceId(processInstanceId);
		activityInstance.setExecutionId(execution.getId());
		activityInstance.setActivityId(execution.getActivityId());
		FlowElement flowElement = execution.getCurrentFlowElement();
		if (flowElement != null) {
			activityInstance.setActivityName(new LocaleString(flowElement.getName()));
			activityInstance.setActivityType(flowElement.getType());
			setForkJoin(activityInstance, execution, flowElement);
		}
		// The execution's current activity instance, read here before it is replaced below,
		// becomes this instance's source. For example, if the execution was on instance 10 and the
		// new one is 11, then 11 gets source 10, 10 gets target 11, and the execution then points
		// to 11.
		activityInstance.setSourceElementId(execution.getCurrentActInstId());
		activityInstance.setBusinessKey(execution.getBusinessKey());
		activityInstance.setEntityNumber(execution.getEntityNumber());
		activityInstance.setBillNo(execution.getBillNo());
		activityInstance.setBizTraceNo(execution.getBizTraceNo());
		activityInstance.setCreateDate(WfUtils.now());
		manager.insert(activityInstance, false);
		HistoricActivityInstanceEntity source = manager.findById(execution.getCurrentActInstId());
		// The first activity of an execution has no previous instance, so no target is set.
		if (source != null) {
			source.setTargetElementId(activityInstance.getId());
			manager.update(source, false);
		}
		// This must happen last, because findActivityInstance and the next call to this method
		// both read the id as the current or source instance.
		execution.setCurrentActInstId(activityInstance.getId());
		return activityInstance;
	}

	/**
	 * 分叉内节点记下所在分叉路径；汇聚节点记下汇聚标识（分叉节点$进入分叉的次数$汇聚节点，与分叉外出时记录应到达个数的键相同）
	 */
	private void setForkJoin(HistoricActivityInstanceEntity activityInstance, ExecutionEntity execution, FlowElement flowElement) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), activityInstance.getProcessInstanceId());
		NodeForkJoinModel model = process == null ? null : process.getForkJoinModels().get(flowElement.getId());
		// Nodes without a fork/join model, or when no process is found, keep no fork data.
		if (model == null) {
			return;
		}
		activityInstance.setForkPath(model.getForkStructure());
		if (model.isJoinNode()) {
			// The cycle count keeps repeated passes through the same fork apart; for example, fork
			// node F, cycle 2 and join node J give the flag F$2$J.
			int cycle = ForkJoinUtils.getEnterForkCycle(model.getPairForkNodeId(), execution.getProcessInstance());
			activityInstance.setJoinFlag(String.format("%s$%s$%s", model.getPairForkNodeId(), cycle, flowElement.getId()));
		}
	}

	@Override
	public void recordActivityEnd(ExecutionEntity executionEntity, String deleteReason) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(executionEntity);
		// An activity instance that has already ended is left untouched, so repeated end calls
		// keep the first end time and reason.
		if (activityInstance != null && activityInstance.getEndTime() == null) {
			activityInstance.markEnded(deleteReason);
			getCommandContext().getHistoricActivityInstanceEntityManager().update(activityInstance, false);
		}
	}

	@Override
	public void recordActivityExecutionType(ExecutionEntity executionEntity, String executionType, String skipReason) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(executionEntity);
		if (activityInstance != null) {
			activityInstance.setExecutionType(executionType);
			// A null skip reason leaves any earlier reason in place.
			if (skipReason != null) {
				activityInstance.setSkipReason(new LocaleString(skipReason));
			}
			getCommandContext().getHistoricActivityInstanceEntityManager().update(activityInstance, false);
		}
	}

	@Override
	public void recordOtherBranchActivityExecutionType(ExecutionEntity executionEntity, String executionType) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
		List<HistoricActivityInstanceEntity> unfinished = manager
				.findUnfinishedHistoricActivityInstancesByProcessInstanceId(executionEntity.getProcessInstanceId());
		for (HistoricActivityInstanceEntity activityInstance : unfinished) {
			// Every unfinished activity instance of the process gets the type, except those
			// belonging to the given execution itself.
			if (!executionEntity.getId().equals(activityInstance.getExecutionId())) {
				activityInstance.setExecutionType(executionType);
				manager.update(activityInstance, false);
			}
		}
	}

	/**
	 * 节点结束时结束当前执行上未结束的用户节点实例
	 */
	@Override
	public void updateNodeHiUserActInst(ExecutionEntity execution, FlowNode flowNode, Date endTime) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		List<HiUserActInstEntity> userActInsts = getCommandContext().getHiUserActInstEntityManager()
				.findByCurrentExecutionId(execution.getId());
		for (HiUserActInstEntity userActInst : userActInsts) {
			// Only open entries on this node are closed; closed entries and entries for other
			// nodes on the same execution stay unchanged.
			if (userActInst.getEndTime() == null && flowNode.getId().equals(userActInst.getCurrentActId())) {
				userActInst.setEndTime(endTime);
				getCommandContext().getHiUserActInstEntityManager().update(userActInst, false);
			}
		}
	}

	/**
	 * 执行实例当前的活动实例；没有记下 id 时取该执行在当前节点上未结束的活动实例
	 */
	protected HistoricActivityInstanceEntity findActivityInstance(ExecutionEntity execution) {
		HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
		// The stored id is the fast path; if it is empty or points to no row, the method falls
		// back to searching open instances of this execution on its current node.
		if (WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
			HistoricActivityInstanceEntity activityInstance = manager.findById(execution.getCurrentActInstId());
			if (activityInstance != null) {
				return activityInstance;
			}
		}
		if (execution.getActivityId() == null) {
			return null;
		}
		List<HistoricActivityInstanceEntity> unfinished = manager
				.findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(), execution.getActivityId());
		// If several open instances match, the first one in the returned list is used; no match
		// gives null.
		return unfinished == null || unfinished.isEmpty() ? null : unfinished.get(0);
	}

	// task ////////////////////////////////////////////////////////////////

	@Override
	public void recordTaskCreated(TaskEntity task, ExecutionEntity execution) {
		if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			return;
		}
		HistoricTaskInstanceEntity historicTask = getCommandContext().getHistoricTaskInstanceEntityManager().create(task,
				execution);
		getCommandContext().getHistoricTaskInstanceEntityManager().insert(historicTask, false);
		// 历史节点实例记下新任务，撤回等按任务找节点实例
		recordTaskId(task);
		recordUserActInst(task, execution);
	}

	/**
	 * 到达用户节点时记下审批踪迹（上一用户节点），撤回按此取回审批
	 */
	protected void recordUserActInst(TaskEntity task, ExecutionEntity execution) {
		// A task without an execution gets no user-node trail entry.
		if (execution == null) {
			return;
		}
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(execution);
		Long procInstId = execution.getProcessInstanceId();
		// Each activity instance gets at most one trail entry, so a second task created on the
		// same node adds nothing.
		if (activityInstance == null || !getCommandContext().getHiUserActInstEntityManager()
				.findByActivityAndProinstId(activityInstance.getId(), procInstId).isEmpty()) {
			return;
		}
		Object lastNode = execution.getVariableLocal("lastUserDealNode");
		// The previous user node comes from the execution's local lastUserDealNode variable. If
		// that value is missing, is not a string or starts with "start", the process's initial
		// element is used instead.
		String lastNodeId = lastNode instanceof String && !String.valueOf(lastNode).startsWith("start") ? (String) lastNode
				: ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), procInstId).getInitialFlowElement().getId();
		HiUserActInstEntity userActInst = getCommandContext().getHiUserActInstEntityManager().create();
		userActInst.setProinstId(procInstId);
		userActInst.setBusinesskey(task.getBusinessKey());
		userActInst.setCurrentActId(activityInstance.getActivityId());
		userActInst.setCurrentActinstId(activityInstance.getId());
		userActInst.setCurrentNodeName(String.valueOf(activityInstance.getActivityName()));
		userActInst.setCurrentExecutionId(execution.getId());
		userActInst.setExecutionId(execution.getId());
		userActInst.setTaskId(task.getId());
		userActInst.setLastUserNodeActId(lastNodeId);
		List<HistoricActivityInstanceEntity> lastActInsts = getCommandContext().getHistoricActivityInstanceEntityManager()
				.findByActivityId(procInstId, lastNodeId);
		if (!lastActInsts.isEmpty()) {
			// The previous node may have run several times; the last instance in the returned list
			// is taken.
			HistoricActivityInstanceEntity lastActInst = lastActInsts.get(lastActInsts.size() - 1);
			userActInst.setLastNodeActinstId(lastActInst.getId());
			userActInst.setLastNodeName(String.valueOf(lastActInst.getActivityName()));
		}
		// The stored path covers only the nodes between the previous user node and this one,
		// neither of them included.
		userActInst.setPathJson(pathJson(activityInstance, lastNodeId));
		getCommandContext().getHiUserActInstEntityManager().insert(userActInst);
	}

	/**
	 * 上一用户节点到本节点之间经过的节点（自动节点、子流程等），按经过的先后；撤回按此逆向执行
	 */
	protected String pathJson(HistoricActivityInstanceEntity activityInstance, String lastNodeId) {
		HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
		LinkedList<PathJson> path = new LinkedList<>();
		HistoricActivityInstanceEntity outFlow = null;
		HistoricActivityInstanceEntity a = activityInstance;
		// The walk goes backwards along source ids. It stops at the previous user node, at a
		// missing row, or at an instance without a source. Non-flow instances are added at the
		// front, so the result reads in travel order. For start, f1, S, f2, U walked from U with
		// lastNodeId start, the path is one entry S, whose out flow is f2 and whose source flow is
		// f1.
		while (WfUtils.isNotEmpty(a.getSourceElementId())) {
			a = manager.findById(a.getSourceElementId());
			if (a == null || lastNodeId.equals(a.getActivityId())) {
				break;
			}
			// A sequence flow becomes the incoming flow of the node just added. It is also
			// remembered as the outgoing flow of the next, earlier node that the walk finds.
			if (!"SequenceFlow".equalsIgnoreCase(a.getActivityType())) {
				path.addFirst(new PathJson(a.getActivityId(), a.getId(), null, null, outFlow == null ? null : outFlow.getActivityId(),
						outFlow == null ? null : outFlow.getId(), null, a.getExecutionId(), null));
			} else {
				outFlow = a;
				if (!path.isEmpty()) {
					path.getFirst().setSourceFlowId(a.getActivityId());
					path.getFirst().setSourceFlowActId(a.getId());
				}
			}
		}
		// An empty path is stored as an empty string rather than as an empty JSON array.
		return path.isEmpty() ? "" : SerializationUtils.toJsonString(path);
	}

	/**
	 * 在任务所在执行的当前活动实例上记下任务 id 与处理人
	 */
	@Override
	public void recordTaskId(TaskEntity task) {
		// Needs only ACTIVITY, although the task history itself requires AUDIT.
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || task.getExecution() == null) {
			return;
		}
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(task.getExecution());
		if (activityInstance != null) {
			activityInstance.setTaskId(task.getId());
			activityInstance.setAssigneeId(task.getAssigneeId());
			getCommandContext().getHistoricActivityInstanceEntityManager().update(activityInstance, false);
		}
	}

	@Override
	public void recordTaskEnd(Long taskId, String deleteReason) {
		if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			return;
		}
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.markEnded(deleteReason);
			updateHistoricTask(historicTask);
		}
	}

	@Override
	public void recordTaskAssignment(TaskEntity task) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || task.getExecution() == null) {
			return;
		}
		HistoricActivityInstanceEntity activityInstance = findActivityInstance(task.getExecution());
		if (activityInstance != null) {
			activityInstance.setAssigneeId(task.getAssigneeId());
			// The assignee id is always copied, but the display name is only overwritten when the
			// task has one.
			if (task.getAssignee() != null) {
				activityInstance.setAssignee(new LocaleString(task.getAssignee()));
			}
			getCommandContext().getHistoricActivityInstanceEntityManager().update(activityInstance, false);
		}
	}

	@Override
	public void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName) {
		// The level check happens inside findHistoricTask, so below AUDIT this and the following
		// change recorders do nothing.
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.setAssigneeId(assigneeId);
			historicTask.setAssignee(assigneeName);
			updateHistoricTask(historicTask);
		}
	}

	@Override
	public void recordTaskOwnerChange(Long taskId, Long ownerId, String owner) {
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.setOwnerId(ownerId);
			historicTask.setOwner(owner);
			updateHistoricTask(historicTask);
		}
	}

	@Override
	public void recordTaskExecutionIdChange(Long taskId, Long executionId) {
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.setExecutionId(executionId);
			updateHistoricTask(historicTask);
		}
	}

	@Override
	public void recordTaskExecutionTypeChange(Long taskId, String executionType) {
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.setExecutionType(executionType);
			updateHistoricTask(historicTask);
		}
	}

	@Override
	public void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId) {
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		if (historicTask != null) {
			historicTask.setParentTaskId(parentTaskId);
			updateHistoricTask(historicTask);
		}
	}

	/**
	 * 转交后历史任务的参与人名称改为新参与人的名称
	 */
	@Override
	public void recordTaskParticipant(Long taskId, Long srcUserId, List<Long> participantIds) {
		HistoricTaskInstanceEntity historicTask = findHistoricTask(taskId);
		// The participant name is rebuilt from the whole id list and replaces the earlier name; a
		// null list leaves the name unchanged.
		if (historicTask != null && participantIds != null) {
			historicTask.setParticipantName(WfUtils.getILocaleUsersName(participantIds));
			updateHistoricTask(historicTask);
		}
	}

	protected HistoricTaskInstanceEntity findHistoricTask(Long taskId) {
		// Returns null both below AUDIT and for an empty task id, so every caller skips its update
		// in either case.
		if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT) || WfUtils.isEmpty(taskId)) {
			return null;
		}
		return getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
	}

	protected void updateHistoricTask(HistoricTaskInstanceEntity historicTask) {
		getCommandContext().getHistoricTaskInstanceEntityManager().update(historicTask, false);
	}

	// identity links ///////////////////////////////////////////////////////

	/**
	 * 历史参与人与参与人同 id，按同名属性复制
	 */
	@Override
	public void recordIdentityLinkCreated(IdentityLinkEntity identityLink) {
		if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			return;
		}
		HistoricIdentityLinkEntity historicIdentityLink = getCommandContext().getHistoricIdentityLinkEntityManager().create();
		copySameNamedProperties(identityLink, historicIdentityLink);
		// The id is set after copying because copySameNamedProperties skips id; the historic link
		// thus shares the runtime link's id, which is what deleteHistoricIdentityLink receives.
		historicIdentityLink.setId(identityLink.getId());
		getCommandContext().getHistoricIdentityLinkEntityManager().insert(historicIdentityLink, false);
	}

	@Override
	public void deleteHistoricIdentityLink(Long id) {
		if (isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			getCommandContext().getHistoricIdentityLinkEntityManager().delete(id);
		}
	}

	// variables ///////////////////////////////////////////////////////////

	@Override
	public void recordVariableCreate(VariableInstanceEntity variable) {
		if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			getCommandContext().getHistoricVariableInstanceEntityManager().copyAndInsert(variable);
		}
	}

	@Override
	public void recordVariableUpdate(VariableInstanceEntity variable) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricVariableInstanceEntity historicVariable = getCommandContext().getHistoricVariableInstanceEntityManager()
				.findById(variable.getId());
		// A variable that has no history row yet is inserted as new instead of updated.
		if (historicVariable == null) {
			getCommandContext().getHistoricVariableInstanceEntityManager().copyAndInsert(variable);
		} else {
			getCommandContext().getHistoricVariableInstanceEntityManager().copyVariableValue(historicVariable, variable);
			getCommandContext().getHistoricVariableInstanceEntityManager().update(historicVariable, false);
		}
	}

	@Override
	public void recordVariableRemoved(VariableInstanceEntity variable) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricVariableInstanceEntity historicVariable = getCommandContext().getHistoricVariableInstanceEntityManager()
				.findById(variable.getId());
		if (historicVariable != null) {
			getCommandContext().getHistoricVariableInstanceEntityManager().delete(historicVariable, false);
		}
	}

	// dynamic resources and feedback ///////////////////////////////////////

	@Override
	public void recordDynResourceCreated(DynamicResourceEntity dynamicResource) {
		if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			HistoricDynamicResourceEntity historicResource = getCommandContext().getHistoricDynamicResourceEntityManager()
					.create(dynamicResource);
			getCommandContext().getHistoricDynamicResourceEntityManager().insert(historicResource, false);
		}
	}

	@Override
	public void recordDynResourceUpdated(DynamicResourceEntity dynamicResource) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricDynamicResourceEntity historicResource = getCommandContext().getHistoricDynamicResourceEntityManager()
				.findById(dynamicResource.getId());
		if (historicResource == null) {
			recordDynResourceCreated(dynamicResource);
		} else {
			// An existing row is refreshed by building a historic entity from the runtime resource
			// and copying its properties by name. That copy skips id, so the stored row keeps its
			// own key.
			copySameNamedProperties(getCommandContext().getHistoricDynamicResourceEntityManager().create(dynamicResource),
					historicResource);
			getCommandContext().getHistoricDynamicResourceEntityManager().update(historicResource, false);
		}
	}

	@Override
	public void recordFeedbackEntityCreated(FeedbackEntity feedback) {
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return;
		}
		HistoricFeedbackEntity historicFeedback = getCommandContext().getHistoricFeedbackEntityManager().create();
		copySameNamedProperties(feedback, historicFeedback);
		// As with identity links, the historic feedback shares the runtime id, so
		// recordFeedbackEntityDelete can remove it by that id.
		historicFeedback.setId(feedback.getId());
		getCommandContext().getHistoricFeedbackEntityManager().insert(historicFeedback, false);
	}

	@Override
	public void recordFeedbackEntityDelete(Long feedbackId) {
		if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			getCommandContext().getHistoricFeedbackEntityManager().delete(feedbackId);
		}
	}

	/**
	 * 按属性名把源实体的值复制到目标实体（目标实体类型中没有的属性跳过，主键除外）
	 */
	protected void copySameNamedProperties(Entity source, Entity target) {
		DynamicObject from = source.getDynamicObject();
		DynamicObject to = target.getDynamicObject();
		// If either entity has no dynamic object, nothing is copied.
		if (from == null || to == null) {
			return;
		}
		DynamicObjectType fromType = from.getDynamicObjectType();
		for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
			String name = property.getName();
			// A property is copied only when the source type has one with the same name. Any
			// property named id, in any letter case, is never copied, so the target keeps its own
			// key.
			if (!"id".equalsIgnoreCase(name) && fromType.getProperties().containsKey(name)) {
				to.set(name, from.get(name));
			}
		}
		logger.debug("copied " + source.getClass().getSimpleName() + " to " + target.getClass().getSimpleName());
	}
}
