package kd.bos.workflow.engine.impl.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Completes workflow tasks and keeps the last-user-node marker, to-dos, subscriptions and logs in
 * step.
 */
public class TaskHelper {

	private Log log = LogFactory.getLog(getClass());

	public void setLastUsedDealNode(DelegateExecution execution, CommandContext commandContext, FlowNode activity) {
		// When the variable is absent nothing is changed.
		Object animationNode = execution.getVariableLocal("lastUserDealNode");
		log.debug("获取变量参数lastuserdealNode:" + animationNode);
		if (animationNode != null) {
			// Both start markers are stored as "start".
			if ("startProcessInstance".equals(animationNode)
					|| "startStrongControl".equals(animationNode)) {
				execution.setVariableLocal("lastUserDealNode", "start");
			} else {
				if (WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
					try {
						// Any exception here is logged as a warning and lastUserDealNode keeps its
						// previous value.
						FlowElement ele = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
								execution.getProcessInstanceId(),
								(String) animationNode);
						if ("UserTask".equals(ele.getType())) {
							// 子流程中该节点被多次经过时视为回退，不重置上一步变量
							boolean isSubExeReThrough = false;
							if (((ExecutionEntity) execution).getSuperExecution() != null) {
								List<HistoricActivityInstanceEntity> actInsts = commandContext
										.getHistoricActivityInstanceEntityManager()
										.findByActivityId(execution.getProcessInstanceId(), (String) animationNode);
								// In a sub-process, more than one historic activity instance for
								// this node means it was passed again and counts as a return, so
								// lastUserDealNode is left unchanged.
								isSubExeReThrough = actInsts.size() > 1;
							}
							if (!isSubExeReThrough) {//非回退数据，需要判断是否有提交决策项
								List<DecisionOption> options = ((UserTask) ele).getDecisionOptions();
								boolean isChecked = false;
								for (DecisionOption option : options) {
									if ("submit".equals(option.getNumber())) {
										isChecked = true;
										break;
									}
								}
								// Only a user task offering a "submit" decision option resets the
								// marker to "start".
								if (isChecked) {
									execution.setVariableLocal("lastUserDealNode", "start");
									log.debug(String.format("经过节点%s设置上一步变量lastUserdealNode%s",
											activity.getId(), "start"));
								}
							}
						}
					} catch (Exception e) {
						log.warn(String.format("设置变量错误：%s", WfUtils.getExceptionStacktrace(e)));
					}
				}
			}
		}
	}

	/**
	 * 完成任务并继续流程
	 *
	 * @param task
	 * @param userId
	 * @param variables
	 * @param localScope
	 */
	public void CompleteTask(final TaskEntity task, Long userId, Map<String, Object> variables, boolean localScope) {
		// The task is fully completed first (variables, assignee, to-do, log), so terminating or
		// continuing always acts on a finished task.
		completeTaskWithOutContinue(task, userId, variables, localScope);

		CommandContext commandContext = Context.getCommandContext();
		// A terminate audit type ends the process through AbandonProcessCmd and returns without
		// planning continuation; NoCodeFlow processes skip this and continue as usual.
		if (variables != null && "terminate".equals(variables.get("auditType"))) {
			if (!ModelType.NoCodeFlow.name().equals(task.getProcessType())) {
				log.debug("terminate by complete task, try to terminate other process");
				terminateAllProcessInstance(commandContext, task, variables);
				return;
			}
		}
		planExecutionOperationAsync(commandContext, task);
	}

	/**
	 * 终止流程实例
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	private void terminateAllProcessInstance(CommandContext commandContext, TaskEntity task, Map<String, Object> variables) {
		// A null task or null variables terminates nothing.
		if (task == null || variables == null)
			return;

		String auditNumber = (String) variables.get("auditNumber");
		String auditType = (String) variables.get("auditType");
		// 之前的终止只能终止主父流程。现在需增加子流程的终止
		boolean isTerminateMainProcessScene = false;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),task.getProcessInstanceId());
		String taskDefinitionKey = task.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		// Both auditNumber and auditType must be non-empty to look at decision options.
		if (BpmnModelUtil.instanceofUserTask(flowElement.getType()) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(auditNumber) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(auditType)) {
			UserTask userTask = (UserTask) flowElement;
			List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
			if (WfUtils.isNotEmptyForCollection(decisionOptions)) {
				// Only an option matching both auditNumber and auditType counts; with no match the
				// flag stays false.
				DecisionOption decisionOption = decisionOptions.stream()
						.filter(item -> auditNumber.equals(item.getNumber()) && auditType.equals(item.getAuditType())).findFirst().orElse(null);
				isTerminateMainProcessScene = decisionOption != null ? decisionOption.isTerminateMainProcessScene() : false;
			}
		}

		ExecutionEntity execution = task.getExecution();
		if (execution != null) {
			// forceAbortAll is chosen only when the matching decision option asks to terminate the
			// main process and this execution has a super execution, i.e. it runs inside a
			// sub-process; every other case uses forceAbort.
			String dynType  = isTerminateMainProcessScene ? (execution.getSuperExecutionId() != null ? "forceAbortAll" : "forceAbort") :
					("forceAbort");
			Long processInstanceId = execution.getProcessInstanceId();
			Long triggerExecutionId = execution.getId();
			final Map<String, Object> params = new HashMap<>();
			params.put("auditAbort_sourceProcessInstanceId", processInstanceId);
			// The key is prefixed with the instance id, e.g. instance 1001 gives
			// "1001_triggerExecutionId".
			String triggerKey = String.format("%s_%s", processInstanceId, "triggerExecutionId");
			params.put(triggerKey, triggerExecutionId);
			new AbandonProcessCmd(processInstanceId, null, dynType, params).execute(commandContext);
		}
	}

	/**
	 * 自定义通用任务 提交 不需要处理变量 dynParticipant
	 *
	 * @param task
	 * @param userId
	 * @param variables
	 */
	public void completeCustomTask(final TaskEntity task, Long userId, Map<String, Object> variables) {
		if (task == null) {
			return;
		}
		StringBuilder logInfo = new StringBuilder();
		CommandContext commandContext = Context.getCommandContext();
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		// 补偿操作标记
		Object compensation = WfUtils.pop(variables, "taskCompensation");
		// 节点审批信息  兼容单审核类型
		if (variables != null) {
			Object auditMessage = variables.get("auditMessage");
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"), variables.get("auditType")));
		}
		ILocaleString userName = null;
		// 设置处理人
		if (userId == null || 0L == userId) {
			// 以实际提交人为准
			String currentUserId = RequestContext.get().getUserId();
			// With no user in the request context, userId becomes 0.
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else if (userId.equals(-1L)) {
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
		}
		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		// The assignee is set before completion so the completion records this handler.
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		// Custom tasks always store variables in task local scope.
		executeTaskComplete(commandContext, task, userId, variables, true);
		// 事务边界特殊处理，避免继续
		if ("enterBoundary".equals(task.getExecutionType())) {
			return;
		}
		executeSubscribeEvent(variables, task.getId(), commandContext);
		sendYunzhijiaMsgBySubscribe(Boolean.FALSE, commandContext, task, variables);
		sendDealResultMsgToAssignor(Boolean.FALSE, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		if (!Boolean.FALSE) {// 自动审通不需要处理代办 // 兼容单审核类型的影响， 或者是影像上传任务会触发流程，但不需要删除自身的待办
			if ( task != null && compensation == null&& !isSSCApprove) {// 补偿操作也不需要，只需要人工的操作
				commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.FALSE );
			}
		}
		WfUtils.addLog("wf_task", ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"), String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	public void completeTaskWithOutContinue(final TaskEntity task, Long userId, Map<String, Object> variables,
			boolean localScope) {
		if (task == null) {
			return;
		}
		StringBuilder logInfo = new StringBuilder();
		if (WfUtils.isNotEmpty(task.getId())) {
			// Registered with the process instance before completion, only when the task has an
			// id.
			setDeletedCache(task.getProcessInstanceId(), new String[]{String.valueOf(task.getId())});
		}
		CommandContext commandContext = Context.getCommandContext();
		boolean autoAudit = false;
		if (variables != null && variables.get("autoAudit") != null) {
			// The value must be a Boolean; any other type throws ClassCastException.
			autoAudit = (Boolean) variables.get("autoAudit");
		}
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		if (autoAudit) {
			// Removed so the flag is not stored as a task variable; variables is non-null whenever
			// autoAudit is true.
			variables.remove("autoAudit");
			logInfo.append(ResManager.loadKDString(" 自动审核  ", "TaskHelper_4", "bos-wf-engine")); // 为了区分日志
		}
		else if ( BpmnModelUtil.instanceofAuditTask(task.getCategory()) ) {
			logInfo.append(ResManager.loadKDString(" 人工审核  ", "TaskHelper_5", "bos-wf-engine")); // 为了区分日志
		}
		// 补偿操作标记
		Object compensation = WfUtils.pop(variables, "taskCompensation");
		// 节点审批信息  兼容单审核类型
		if (variables != null) {
			task.removeTransientVariable("auditNumber");
			// Approving a task whose handle state is dismissed goes to the reject node when the
			// user task is set for it and a reject node id exists, by setting nextNodeId, dynName
			// and dynType.
			if (variables.get("auditType") != null&&"approve".equals(variables.get("auditType"))
					&& "dismissed".equals(task.getHandleState())) {
				// 驳回不使用扩展机制处理，所以先使用默认的标准侧的机制，设置出正确的变量nextNodeId
				String currentNodeId=task.getTaskDefinitionKey();
				Long processInstanceId=task.getProcessInstanceId();
				Long currentActInstId=task.getExecution().getCurrentActInstId();
				kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),processInstanceId);
				String rejectNodeId = getRejectNodeId(processInstanceId,currentActInstId);
				UserTask ut = (UserTask) process.getFlowElement(currentNodeId);
				if(ut.isBackRejectedActivity()&&WfUtils.isNotEmpty(rejectNodeId)){
					variables.put("nextNodeId",rejectNodeId);
					variables.put("dynName",ResManager.loadKDString("驳回后再处理","TaskHelper_6", "bos-wf-engine"));
					variables.put("dynType","dynBackToRejectNode");
				}
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),task.getTaskDefinitionKey());
				// Sensitive field info is gathered only when the variables do not already hold it
				// under this business key and node key; the operation log note is updated only
				// when it is present afterwards.
				if(variables!=null&&variables.get(buildSensitiveFieldKey)==null){
					getSensitiveFieldInfos(task , variables);
				}
				wrapBackToRejectVariables(commandContext, task, variables);
				if(variables!=null&&variables.get(buildSensitiveFieldKey)!=null) {
					updateOperationLogForNote(commandContext,variables,task);
				}

			}
			// The returned map replaces variables, so every later step works on it rather than on
			// the caller's map.
			variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(task.getExecution(), variables);
			// 兼容之前动态流程的（参与关系人数据等处理逻辑）
			if (task.hasVariableLocal("dynParticipant")) {
				variables.remove("dynParticipant");
			}
			// 预处理中设置了优先级，可能流程走到另一个任务时,修改了优先级(驳回可能会重新返回)
			if (task.hasVariable("priority")) {
				// Priority from preprocessing is dropped so it does not carry over to the next
				// task, which a rejection may lead back to.
				task.removeVariable("priority");
			}
			Object auditMessage = variables.get("auditMessage");
			// Map values are stored as JSON strings.
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			Object auditType = variables.get("auditType");
			// A terminate records the activities of the other parallel branches as skipped.
			if (auditType!=null && "terminate".equals(auditType.toString())) {
				// 记录下并行的其它分支的节点类型为跳过
				commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(task.getExecution(), "skip");
			}
			// A reject with an empty nextNodeId drops the key so no empty target is stored.
			if (WfUtils.isEmpty((String) variables.get("nextNodeId"))
					&& "reject".equals((String) variables.get("auditType"))) {
				variables.remove("nextNodeId");
			}
			// localScope stores variables on the task only; otherwise they go to the execution
			// when the task has one, else to the task.
			if (localScope) {
				task.setVariablesLocal(variables);
			} else if (task.getExecutionId() != null) {
				task.setExecutionVariables(variables);
			} else {
				task.setVariables(variables);
			}
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				logInfo.append(String.format("[%s-%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"),
						variables.get("auditType"), variables.get("auditMessage")));
			} else {
				logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"), variables.get("auditType")));
			}

			}
		ILocaleString userName = null;
		// 设置处理人
		if (userId == null || 0L == userId) {
			// 以实际提交人为准
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else if (userId.equals(-1L)) {
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();

		}
		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		// The assignee is set before completion so the completion records this handler.
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);
		executeTaskComplete(commandContext, task, userId, variables, localScope);
		// 事务边界特殊处理，避免继续
		if ("enterBoundary".equals(task.getExecutionType())) {
			return;
		}
		executeSubscribeEvent(variables, task.getId(), commandContext);
		sendYunzhijiaMsgBySubscribe(autoAudit, commandContext, task, variables);
		sendDealResultMsgToAssignor(autoAudit, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		boolean isSSCImageUpload = "SSCImageUploadNew".equals(task.getCategory())|| "SSCImageUpload".equals(task.getCategory());
		if (!autoAudit) {// 自动审通不需要处理代办 // 兼容单审核类型的影响， 或者是影像上传任务会触发流程，但不需要删除自身的待办
			// The to-do is not processed for auto audits, compensation runs, SSC approval or SSC
			// image upload tasks.
			if ( task != null && compensation == null&& (!isSSCApprove&!isSSCImageUpload)) {// 补偿操作也不需要，只需要人工的操作
				// The request must carry a numeric user id, or parseLong throws.
				commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.FALSE );
			}
		}
		WfUtils.addLog("wf_task", ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"), String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	/**
	 *@Desc 获取敏感字段变更信息
	 * @param task
	 * @param variables
	 */
 	public void getSensitiveFieldInfos(TaskEntity task , Map<String , Object> variables) {
		// 开关关闭着，直接返回
		if(!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return;
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		boolean setSensitiveField = getSetSensitiveField(task);
		if(setSensitiveField){
			// 查找业务对象数据
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey,entityNumber);
			if( dataEntity == null ){
				return;
			}
			// Checked with the "approve" operation for this task's category and id.
			SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityNumber,dataEntity,"approve",task.getCategory(), task.getId());
			if(sensitiveFieldInfo!=null && sensitiveFieldInfo.getIsSensitiveChange()) {
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey,task.getTaskDefinitionKey());
				// Stored as JSON under the key built from business key and node key.
				variables.put(buildSensitiveFieldKey, SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
	}

	/**
	 *@Desc 检测是否有设置敏感字段
	 * @param taskEntity
	 * @return
	 */
	public boolean getSetSensitiveField(TaskEntity taskEntity) {
		//1.先获取当前的节点信息
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = wfService.getRepositoryService();
		BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
		String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if( !BpmnModelUtil.instanceofUserTask( flowElement.getType() ) ){
			return false;
		}
		UserTask userTask = (UserTask) flowElement;
		SensitiveField sensitiveField = userTask.getSensitiveField();
		// True only for a user task whose sensitive field data is non-empty.
		if( sensitiveField == null ||
				!WfUtils.isNotEmpty( sensitiveField.getSensitiveFieldData() )){
			return false;
		}
		return true;
	}

	private void executeSubscribeEvent(Map<String, Object> variables, Long taskId, CommandContext commandContext) {
		if (variables == null || variables.get("subscribeSign") == null)
			return;

		// The value must be a Boolean; only true updates the first historic identity link of the
		// current user on this task.
		boolean subscribeSign = (Boolean) variables.get("subscribeSign");
		if (subscribeSign) {
			String userId = RequestContext.get().getUserId();
			List<HistoricIdentityLinkEntity> hiidentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
					.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, Long.parseLong(userId), null);
			if (hiidentityLinks != null && !hiidentityLinks.isEmpty()) {
				HistoricIdentityLinkEntity entity = hiidentityLinks.get(0);
				entity.setSubscribesign(subscribeSign);
				commandContext.getHistoricIdentityLinkEntityManager().update(entity);
			}
		}
	}

	/**
	 * 用户订阅信息推送
	 *
	 * @param autoAudit
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	private void sendYunzhijiaMsgBySubscribe(boolean autoAudit, CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		// 自动审核直接返回
		if (autoAudit) {
			return;
		}
		try {
			List<Long> subscribeUserIds = getSubscribeUserIds(commandContext, task);
			// An empty subscriber list sends no message.
			if (!subscribeUserIds.isEmpty()) {
				ILocaleString messageContent = WfUtils.getPromptWordLocaleString("%1$s的任务“%2$s”已被“%3$s”处理，最终结果为“%4$s”。",
						"TaskHelper_15", "bos-wf-engine");
				ILocaleString transferName = WfConfigurationUtil.getLocaleStringTransferName();
				buildAndSendMessage(commandContext, task, variables, subscribeUserIds, messageContent, transferName,
						"transferCompleteNotation");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private List<Long> getSubscribeUserIds(CommandContext commandContext, TaskEntity task) {
		QFilter filterTaskId = new QFilter("taskId", "=", task.getId());
		QFilter filterSubscribe = new QFilter("subscribe", "=", "1");
		QFilter[] filters = { filterTaskId, filterSubscribe };
		List<Long> subscribeUserIds = new ArrayList<>();
		List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager()
				.findByQueryFilters(filters);
		// 已订阅人员的主键去重
		if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
			// Duplicates are dropped keeping first-seen order, e.g. owners 7, 9, 7 give [7, 9].
			for (TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
				Long userId = taskHandleLog.getOwnerId();
				if (!subscribeUserIds.contains(userId)) {
					subscribeUserIds.add(userId);
				}
			}
			return subscribeUserIds;
		}
		return subscribeUserIds;
	}

}
