package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;

public class TaskHelper {

	private Log log  =  LogFactory.getLog(getClass());
	@Deprecated
	public void updateTaskCompleteQuantitySummary(List<TaskEntity> taskEntities, Long assigneeId) {

	}
	/**
	 * 跳过任务
	 */
	public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		CommandContext commandContext = Context.getCommandContext();
		/* 子任务时跳过其父任务，并记录全部子任务ID用于会签处理 */
		TaskEntity parentTask = task;
		List<Long> taskIdsForComposite = new ArrayList<>();
		if (task.getParentTaskId()!=null) {
			parentTask = commandContext.getTaskEntityManager().findById(task.getParentTaskId());
			//记录父任务下所有子任务ID
			List<TaskEntity> subTasks = commandContext.getTaskEntityManager().findTasksByParentTaskId(task.getParentTaskId());
			if(subTasks != null) {
				for(Task subTask:subTasks) {
					taskIdsForComposite.add(subTask.getId());
				}
			}
		} else {
			taskIdsForComposite.add(task.getId());
		}
		// 添加保存变量参数
		if (variables != null) {
			task.setVariablesLocal(variables);
			// 若子任务
			if (!task.equals(parentTask)) {
				parentTask.setVariablesLocal(variables);
			}
		}
		// 移除优先级变量
		if (task.hasVariable("priority")) {
			task.removeVariable("priority");
		}

		//userId为空时取当前用户
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 :Long.parseLong(currentUserId);
		}
		// Order matters: the task is skipped and deleted, then the execution path is planned, then
		// composite tasks are processed.
		executeSkipTask(commandContext, parentTask, userId, variables);
		//任务执行完毕，执行节点关联的流程实例的执行路径
		this.planExecutionOperationAsync(commandContext, task);
		//处理会签
		executeCompositeTask(taskIdsForComposite);
	}
	
	/**
	 * 处理组合任务
	 * @param taskIdsForComposite
	 */
	private void executeCompositeTask(List<Long> taskIdsForComposite) {
		if (taskIdsForComposite != null && !taskIdsForComposite.isEmpty()) {
			for (Long taskId : taskIdsForComposite) {
				dealWithCompositeTask(taskId);
			}
		}
	}
	
	/**
	 * 执行跳过任务
	 */
	private void executeSkipTask(CommandContext commandContext, TaskEntity taskEntity, Long userId, Map<String, Object> variables) {

		// A task with a pending delegation must be resolved, not skipped.
		if (taskEntity.getDelegationState() != null && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		//userId为空时取当前用户
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 :Long.parseLong(currentUserId);
		}
		// 参与人信息录入
		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "skiper");
		}
		//跳过原因
		String skipReason = (String)taskEntity.getVariable("skipReason");
		//获取任务跳过的类型
		String executionType = (String)taskEntity.getVariable("executionType");
		//云之家任务单独处理
		String taskDefKey = taskEntity.getTaskDefinitionKey();
		// A Yunzhijia task records the execution type on each child task's execution instead of
		// its own.
		if (WfUtils.isNotEmpty(taskDefKey) && taskDefKey.contains("YunzhijiaTask")) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByParentTaskId(taskEntity.getId());
			for (TaskEntity task : tasks) {
				commandContext.getHistoryManager().recordActivityExecutionType(task.getExecution(), executionType, skipReason);
			}
		} else {
			commandContext.getHistoryManager().recordActivityExecutionType(taskEntity.getExecution(), executionType, skipReason);
		}
		commandContext.getTaskEntityManager().changeTaskExecutionType(taskEntity, executionType);

		// 触发任务完成监听器
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
		// 删除任务
		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task skip", false, false);
	}
	
	/**
	 * 执行自动审批功能
	 */
	public void autoAudit(DelegateExecution execution, TaskEntity task, Map<String, Object> variables, Long assigneeId) {

		String lastUserNode = (String)execution.getVariableLocal("lastUserDealNode");
		// A last handler recorded as a start node is rewritten to "startProcessInstance".
		if (WfUtils.isNotEmpty(lastUserNode) && ("start".equals(lastUserNode) || "startStrongControl".equals(lastUserNode))) {
			execution.setVariableLocal("lastUserDealNode", "startProcessInstance");
		}
		
		String executeType = "byAuto";
		// variables must not be null. A non-empty "expireAutoAudit" marks an overdue auto audit,
		// which also skips the "from" marker below.
		String expireAutoAudit = (String)variables.get("expireAutoAudit");
		if (WfUtils.isNotEmpty(expireAutoAudit)) {
			executeType = "byExpireAuto";
		}
		Context.getProcessEngineConfiguration().getTaskEntityManager().changeTaskExecutionType(task, executeType);
		Context.getProcessEngineConfiguration().getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, 
				executeType, "AUTOAUDIT");
		
		Long taskId = task.getId();
		
		//添加备注
		addComment(taskId, execution.getProcessInstanceId(), assigneeId, null, variables);
		//非超期自动审批时标记来源为自动审批
		if (WfUtils.isEmpty(expireAutoAudit)) {
			variables.put("from", "autoAudit");
		}

		CompleteTask(task, assigneeId, variables, true);
		
		//抛出自动审批事件
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        // The auto-audit event fires only after completion and only if the dispatcher is enabled.
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_AUTOAUDIT, task));
        }
		
	}
	
	/** 构建自动审批的流程变量 */
	private Map<String, Object> getAutoAuditVariables(ExecutionEntity exec, DecisionOption autoDecision) {
		Map<String, Object> variables = new HashMap<>();
		// 流程变量中添加是自动审批
		variables.put("autoAudit", Boolean.TRUE);
		variables.put("auditNumber", autoDecision.getNumber());
		variables.put("decisionscene", autoDecision.getDecisionScene());
		String multiKey = BpmnModelUtil.getDecisionNameMultiKey(exec.getCurrentActivityId(), autoDecision.getId());
		variables.put("auditName", BpmnModelUtil.getMultiLangFieldValue(
				exec.getProcessInstanceId(), multiKey, autoDecision.getName()));
		variables.put("auditType",  autoDecision.getAuditType());
		// Matched case-insensitively here, while putRejectVariables and putTerminateVariable
		// compare the audit type case-sensitively.
		if ("terminate".equalsIgnoreCase(autoDecision.getAuditType())) {
			variables.put("dynType", "auditAbort");
		}
		return variables;
	}

	/** 云之家任务：以尚未处理的参与人生成超期自动审批意见 */
	private void participantNotAsAutoAuditor(ExecutionEntity exec, Map<String, Object> variables) {
		if (exec.getCurrentFlowElement() instanceof YunzhijiaTask) {
			List<Long> userIds = new ArrayList<>();
			//串行审批时从历史参与人中取用户
			if ("serialAudit".equals(((YunzhijiaTask)exec.getCurrentFlowElement()).getSignType())) {
				// Serial signing reads historic participant links of the execution's first task;
				// with no tasks the filter compares taskId to null.
				Long taskId = (exec.getTasks()!=null && !exec.getTasks().isEmpty())? ((TaskEntity)exec.getTasks().get(0)).getId(): null;
				QFilter qFilter1 = new QFilter("taskId", "=", taskId);
				QFilter qFilter2 = new QFilter("type", "=", "participant");
				QFilter[] filters = new QFilter[] {qFilter1,qFilter2};
				List<HistoricIdentityLinkEntity> userDys = Context.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
				for(HistoricIdentityLinkEntity user : userDys){
					userIds.add(user.getUserId());
				}
			} else {
				//查询此时位于节点上的用户
				userIds = (List)WfUtils.stringToCollection((String) exec.getCurrentTask().getVariable("teamMembers"), ",");
			}
			//查询此时已处理的用户
			List<Long> alreadyDealtuserIds = new ArrayList<>();
			String groupId = WfUtils.isEmpty(exec.getParent().getCurrentTaskId()) ? null : String.valueOf(exec.getParent().getCurrentTaskId());

			QFilter filter1 = new QFilter("groupid", "=", groupId );
			QFilter[] qFilters = new QFilter[] {filter1};
			List<CommentEntity> alreadyDealtuserCommentEntity = Context.getProcessEngineConfiguration().getCommentEntityManager().findByQueryFilters(qFilters);
			if(null != alreadyDealtuserCommentEntity && !alreadyDealtuserCommentEntity.isEmpty()) {
				for (int i = 0; i < alreadyDealtuserCommentEntity.size(); i++) {
					alreadyDealtuserIds.add(alreadyDealtuserCommentEntity.get(i).getUserId());
				}
			}
			if(null != userIds && !userIds.isEmpty()) {
				//待处理的人员去掉处理完成的人员
				userIds.removeAll(alreadyDealtuserIds);
				ILocaleString username = new LocaleString();
				ILocaleString suffix = WfUtils.getPromptWordLocaleString("处理超期，自动审批","TaskHelper_31","bos-wf-engine");
				for (Long id : userIds) {

					StringBuilder userNames = null;
					ILocaleString name = WfUtils.findUserName(id);
					for (String key : suffix.keySet()) {
						String val = (String)username.get(key);
						if (val == null) {
							userNames = new StringBuilder();
						}else {
							userNames = new StringBuilder(val);
						}
						// Every name gets a trailing "，", and only locales present in the suffix
						// are filled; users A and B give "A，B，" per locale before the suffix is
						// added.
						userNames.append((String)name.get(key)).append("，");
						username.put(key,userNames.toString());
					}
				}
	            ILocaleString tip = new LocaleString();
	            for (Map.Entry<String, String> entry : suffix.entrySet()) {
					tip.put(entry.getKey(), String.format("%s %s", username.get(entry.getKey()), entry.getValue()));
				}
				variables.put("auditMessage", tip);
			}

		}
	}

	private Long participantAsAutoAuditor(ExecutionEntity exec, Long assigneeId, Map<String, Object> variables) {
		/*若审批人数唯一，则转为单审批人自动审批*/
		List<IdentityLinkEntity> userIdList = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());

		if (exec.getCurrentFlowElement() instanceof YunzhijiaTask) {
			if(null != userIdList && !userIdList.isEmpty()) {
				// Every link is visited, so the last link's user becomes the returned assignee,
				// while the signature comes from the first user that yields one, because
				// handleSignature keeps an existing signature.
				for (IdentityLinkEntity entity : userIdList) {
					assigneeId = entity.getUserId();
					ILocaleString username = WfUtils.findUserName(assigneeId);
					variables.put("assignee", username);
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
				}
			}
		} else {
			if (userIdList != null) {
				List<IdentityLinkEntity> participants = userIdList.stream().filter(item -> "participant".equals(item.getType())).collect(Collectors.toList());
				// Outside Yunzhijia, only exactly one participant-type link replaces the assignee;
				// otherwise the passed value is returned unchanged.
				if (participants != null && participants.size() == 1) {
					assigneeId = participants.get(0).getUserId();
					ILocaleString userName = WfUtils.findUserName(assigneeId);
					variables.put("assignee", userName);
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
					return assigneeId;
				}
			}
		}
		return assigneeId;
	}

	/**
	 * currUserId is a primitive, so callers must pass a non-null assignee id; doAutoAudit maps
	 * null to -1 first.
	 */
	private static void handleSignature(Map<String, Object> variables, TaskEntity taskEntity, long currUserId) {
		Object signatureObj = variables.get("signature");
		// A signature already in the variables is kept; the default is added only when
		// SignatureUtils returns a non-empty value.
		if (WfUtils.isNotEmptyString(signatureObj)) {
			return;
		}
		String signature = SignatureUtils.getDefaultSignatureIfAllow(taskEntity, currUserId);
		if ( WfUtils.isNotEmptyString(signature)) {
			variables.put("signature", signature);
		}
	}


	/**处理驳回到指定节点的自动审批：驳回节点需人工处理时，设置驳回类型和驳回到的节点
	 * */

	private void putRejectVariables(ExecutionEntity exec, DecisionOption autoDecision, Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("reject")) {
			// 审批类型为驳回
			variables.put("rejectBackToNode", "false");
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(exec.getProcessDefinitionId(),
					exec.getProcessInstanceId());
			List<SelectNodesModel> rejectOptions = autoDecision.getRejectOptions();
			// When configured, options naming nodes this instance never reached are dropped before
			// choosing a target.
			if(WfConfigurationUtil.isIgnoreNoThroughNode()) {
				rejectOptions = filterUnFlowThrough(rejectOptions, exec.getProcessInstanceId());
			}
			// The first option that needs manual handling becomes the reject target. An audit node
			// that will be skipped is passed over. An audit node that auto-approves under its own
			// condition is also passed over. If every option is passed over, no dynType is set.
			for (SelectNodesModel rejectOption : rejectOptions) {
				// 根据驳回节点的ID获取驳回节点，不是审核节点时直接驳回到该节点
				UserTask reUserTask = process.findFlowElementsOfTypeAndId(UserTask.class, rejectOption.getItemId(),
						false);
				if (!(reUserTask instanceof AuditTask)) {
					variables.put("dynType", "dynReject");
					variables.put("nextNodeId", rejectOption.getItemId());
					break;
				} else {
					//会被跳过的驳回节点不作判断
					boolean skip = DynamicFlowUtil.isSkipTask(reUserTask, exec.getCurrentTask(), exec).isSkip();
					if (skip) {
						continue;
					} else {
						AutoAudit reAutoAudit = ((AuditTask) reUserTask).getAutoAudit();
						if (reAutoAudit == null || !reAutoAudit.isAutoAuditWhenMatch()) {
							variables.put("dynType", "dynReject");
							variables.put("nextNodeId", rejectOption.getItemId());
							break;
						}
						// 判断指定的驳回节点是否满足该节点的自动审批条件，不满足便驳回到该节点
						ConditionType.logOpDesc(reAutoAudit.getAutoAuditCondition());
						boolean reAuto = ConditionUtil
								.hasTrueCondition(reAutoAudit.getAutoAuditCondition(), exec,
										ConditionUtil.getConInstKey(reUserTask.getNumber(), "autoAudit"));
						if (!reAuto) {
							/*驳回*/
							variables.put("dynType", "dynReject");
							variables.put("nextNodeId", rejectOption.getItemId());
							break;
						}
					}
				}
			}

			// Checks the list after the optional filtering, so options that were all filtered out
			// also lead to rejecting to the parent process.
			if (WfUtils.isEmptyForCollection(rejectOptions) && autoDecision.isRejectToParentProcessScene()) {
				/*无驳回节点且为驳回至父流程的场景时，驳回至父流程*/
				variables.put("dynType", "abortByRejectToParentProcess");
			}
		}
	}

	/**
	 * Keeps the list order and any duplicates; a node is kept if any historic activity of the
	 * instance has its id.
	 */
	public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
		List<SelectNodesModel> nodeList = new ArrayList<>();
		List<HistoricActivityInstanceEntity> entities = Context.getCommandContext().
				getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procId);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			SelectNodesModel node = list.get(i);
			String nextNodeId = node.getItemId();
			int length = entities.size();
			for(int j = 0; j < length; j++) {
				if(nextNodeId.equals(entities.get(j).getActivityId())) {
					nodeList.add(node);
					break;
				}
			}
		}
		return nodeList;
	}


	/** 自动审批 */
	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId,
			ILocaleString auditMessage) {
		// 审批能否自动审批
		if (autoDecision == null) {
			// A null decision ends the auto audit here with only a warning, leaving the task open.
			log.warn(exec.getCurrentTaskId() + " 自动审批失败，原因：决策项为空或没有默认决策项！");
			return;
		}
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);

		//设置审批意见
		ILocaleString defaultMessage = WFMultiLangConstants.getAutoAuditDefaultMessageLocaleString();
		ILocaleString message = null;
		if (WfUtils.isEmpty(auditMessage)) {
			message = defaultMessage;
		} else if (auditMessage.getLocaleValue().contains(defaultMessage.getLocaleValue())) {
			message = auditMessage;
		} else {
			// Otherwise the default is appended in parentheses, e.g. "Agreed" becomes
			// "Agreed(<default message>)".
			message = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s(%s)"), auditMessage, defaultMessage);
		}
		variables.put("auditMessage", message);

		//设置执行人
		if (assigneeId == null) {
			// -1 marks the system as the handler and shows the default auto-audit label as
			// assignee.
			assigneeId = -1L;
			variables.put("assignee", WFMultiLangConstants.getAutoAuditDefaultMessage());
		} else {
			User user = WfUtils.findUserById(assigneeId);
			variables.put("assignee", user != null ? user.getName() : null);
		}
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(),exec.getCurrentTaskId(), assigneeId));
		//设置签名，并在当前操作完成后执行自动审批
		handleSignature(variables, exec.getCurrentTask(), assigneeId);
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		// Inside a ContinueProcessOperation the audit is deferred as a callback until that
		// operation finishes; otherwise it runs at once.
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(
					new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId)
			);
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}

	}

	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion) {

		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);

		//设置审批意见
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		// An explicit opinion wins; otherwise the node's translated auto opinion is used, falling
		// back to the configured text.
		if (WfUtils.isNotEmpty(opinion)) {
			variables.put("auditMessage", opinion);
		} else {
			//审批多语翻译，若无，吐原文
			ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			variables.put("auditMessage", multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}

		//设置执行人
		ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));

		//驳回操作
		putRejectVariables(exec, autoDecision, variables);
		
		//终止操作
		putTerminateVariable(exec, autoDecision, variables);

		//参与人自动审批设置
		Long assigneeId = -1L;
		if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) {
			List<IdentityLinkEntity> userIds = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
			// Only links without a delegate count, and only a single remaining link switches the
			// handler to that user; otherwise -1 is kept.
			userIds = userIds.stream().filter(user -> WfUtils.isEmpty(user.getDelegateId())).collect(Collectors.toList());
			if (userIds.size() == 1) {
				assigneeId = userIds.get(0).getUserId();
				ILocaleString userName = WfUtils.findUserName(assigneeId);
				variables.put("assignee", userName); 
				handleSignature(variables, exec.getCurrentTask(), assigneeId);
			}
		}

		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(),exec.getCurrentTaskId(), assigneeId));
		//在当前操作完成后执行自动审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(
					new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId)
			);
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}

	}


	private void putTerminateVariable(ExecutionEntity exec, DecisionOption autoDecision,  Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("terminate")) {
			// Sets dynType on the execution itself, not on the variables map used to complete the
			// task.
			exec.setVariable("dynType", "auditAbort");
		}
	}
}
