/*
 * Builds, summarises and tears down the parent task of a multi-approver node, for both the
 * parallel and the serial case. createParentTask runs when the node is entered: it works out
 * participants and their trustees, decides whether to skip, and inserts the parent task unless it
 * skips. completeNormalLevel then picks the summary decision from the parent execution's
 * variables. It caches a summary comment there under the transient key held by SUMDECISION and
 * copies the audit variables onto the parent task. handleTaskLeave must run after it: it consumes
 * that cached comment, stores it and deletes the parent task, or on a jump with no comment, skips
 * and deletes the parent task.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 云之家多实例会审行为，包括串行和并行
 */
public class YunzhijiaCommonMultiInstanceBehavior {

	protected static Log logger = LogFactory.getLog(YunzhijiaCommonMultiInstanceBehavior.class);
	
	/**
	 * Transient variable key on the parent execution; completeNormalLevel writes the summary
	 * comment under it and handleTaskLeave reads, inserts and removes it, so each summary is
	 * stored once.
	 */
	private static final String SUMDECISION = "sumDecision";

	/**
	 * Returns true when the node is skipped, in which case the parent task is never inserted and
	 * no participant variables are saved; returns false after inserting the task and updating the
	 * execution.
	 */
	public boolean createParentTask(DelegateExecution execution, Activity activity,boolean parallel) {
		CommandContext commandContext = Context.getCommandContext();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
		TaskEntity parentTask = TaskBehaviorUtil.buildTaskEntity(execution, yunzhijiaTask);//会审任务
		parentTask.setHandleState("willApproval");
		((ExecutionEntity) execution).setCurrentTask(parentTask);//设置为当前会审任务
		List<Long> userIds = null;
		try {
			ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
					.getParticipantCalculator();
			RunTimeLog.get().init(SceneType.TASKPARTICIPANTPARSE,LogClassType.PARTICIPANT_LOG_BLOCK);
			// The participant lookup runs inside the try so that, when the dynamic flow marks the
			// node as skippable, a failure leaves userIds null and falls through to the
			// no-participant check below.
			userIds = participantCalculator.getUserIds(execution.getProcessInstanceId(),execution.getCurrentActivityId(),execution.getBusinessKey(), execution, true);//计算参与人
			Set<Long> trusteeIds = getTrusteeIds(parentTask, userIds, execution);//获取受托人
			// Trustees are appended after the calculated users without removing duplicates, e.g.
			// users [11, 12] with trustees {12, 30} give [11, 12, 12, 30]; only this combined list
			// goes to the participant variable.
			List<Long> userIdsAndTrusteeIdsList = new ArrayList<>();
			userIdsAndTrusteeIdsList.addAll(userIds);
			if(trusteeIds!=null && !trusteeIds.isEmpty()){
				userIdsAndTrusteeIdsList.addAll(trusteeIds);
			}
			RunTimeLog.get().end(execution);
			TaskBehaviorUtil.updateParticipantVariable(parentTask, userIdsAndTrusteeIdsList,
					yunzhijiaTask.getParticipant()==null?false:yunzhijiaTask.getParticipant().isAllowNoneParticipant());//会审参与人(含受托人)
			parentTask.setSubject(TaskBehaviorUtil.getTaskSubject(yunzhijiaTask, parentTask, execution.getBusinessKey(),
					execution.getEntityNumber())); // 根据主题表达式生成任务主题
			// Only the parallel form records the users, excluding trustees, as a command-context
			// attribute keyed "executionId_activityInstanceId", e.g. execution "100" and instance
			// "200" give "100_200".
			if(parallel && userIds != null && !userIds.isEmpty()) {//会审并行
				String key = String.format("%s_%s", execution.getId(), execution.getCurrentActInstId());
				Context.getCommandContext().addAttribute(key, userIds);
				logger.debug(String.format("initUser:[%s]", WfUtils.listToString(userIds, ",")));
			}
		} catch (Exception e) {
			// Exceptions are rethrown unless the current node may be skipped; otherwise they are
			// only logged and the method goes on with whatever userIds held at that point.
			if (!DynamicFlowUtil.isSkipCurNode(parentTask.getExecution()))
				throw e;
			logger.debug(String.format("节点[%s-%s] cannot get participants, and skip,exection is [%s]",yunzhijiaTask.getId(), yunzhijiaTask.getName(), WfUtils.getExceptionStacktrace(e)));
		}

	     //是否隐藏任务中心
	     parentTask.setDisplay(!yunzhijiaTask.isHideTaskInCenter());
	          
		((ExecutionEntity) execution).setCurrentTask(parentTask);//设置为当前会审任务
		// The current task is set again just above so the skip check and the audit number read in
		// the skip branch both see this parent task.
		SkipInfo skipInfo = DynamicFlowUtil.isSkipTask(yunzhijiaTask, parentTask, (ExecutionEntity) execution);//校验是否跳过会审任务
		ParticipatantModel yunzhijiaTaskParticipant=yunzhijiaTask.getParticipant();
		boolean rejectBackNotSkip=false;
		// A reject-back-not-skip reason, matched ignoring case, blocks the no-participant skip
		// below and is saved on the task as a local variable.
		if(!skipInfo.getSkipReason().isEmpty() && SkipReason.REJECTTOBACKNOTSKIP.equalsIgnoreCase(skipInfo.getSkipReason())){
		    rejectBackNotSkip=true;
		}
		if(userIds==null || userIds.isEmpty()) {
			boolean skipNodeWithoutPart = false;
			Object skipNodeWithoutPartObj=DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity)execution, yunzhijiaTask.getId(), VariableConstants.SKIPNODEWITHOUTPART);
			if(skipNodeWithoutPartObj instanceof Boolean)
				skipNodeWithoutPart = (Boolean)skipNodeWithoutPartObj;
			// Because && binds tighter than ||, the node is skipped when the dynamic-node flag is
			// true, or when the model has a participant setting whose skip-without-participant
			// flag is on, and never when rejectBackNotSkip is set.
			if(!rejectBackNotSkip && (skipNodeWithoutPart||yunzhijiaTaskParticipant!=null && yunzhijiaTaskParticipant.isSkipNodeWithoutPart())) {
				skipInfo.setSkip(true);
				skipInfo.setSkipReason(SkipReason.NOPARTICIPANT);
			}
		}
		// A skipped node is only recorded in history as started, with its execution type and
		// reason; no task row is written.
		if (skipInfo.isSkip()) {  //如果需要跳过
			commandContext.getHistoryManager().recordActivityStart((ExecutionEntity) execution);
			commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution,
					skipInfo.getExecutionType(), skipInfo.getSkipReason());
			
			//如果驳回，则使用第一个驳回选项或者审批选项
			String auditNum = (String) ((ExecutionEntity) execution).getCurrentTask().getTransientVariableLocal(VariableConstants.AUDITNUMBER); 
			String approveType = BpmnModelUtil.getApproveTypeByNum(yunzhijiaTask, auditNum);
			// If the audit number carried on the task maps to a reject or force-reject option, it
			// is replaced by the first approval option's number, so the skipped node passes on an
			// approving result; with no approval option the number is left unchanged.
			if("reject".equals(approveType)|| "forceReject".equals(approveType)){
				String firstApproveOptNum =  BpmnModelUtil.getFirstApproveOptNum(yunzhijiaTask);
				if(WfUtils.isNotEmpty(firstApproveOptNum))
					((ExecutionEntity) execution).getCurrentTask().setTransientVariableLocal(VariableConstants.AUDITNUMBER, firstApproveOptNum);
			}
			
		} else {
			// The task is inserted before its local variables are attached and before its id is
			// copied to the execution at the end of this branch.
			taskEntityManager.insert(parentTask, (ExecutionEntity) execution);//插入会审任务entity
			parentTask.setVariableLocal(VariableConstants.YUNZHIJIA_REJECTBACKNOTSKIP, rejectBackNotSkip);//保存驳回不跳过标识
			// Stores only the calculated users, not trustees, as a comma-joined string, e.g. [11,
			// 12] becomes "11,12".
			parentTask.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));//参与人id
			ILocaleString participantName = WfUtils.getILocaleUsersName(userIds);
			if(WfUtils.isNotEmpty(participantName)) {
			    parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));//参与人名字
			}
			List<Long> formatNameUserIds=userIds;
			if(formatNameUserIds!=null && !formatNameUserIds.isEmpty()) {
				ILocaleString participantNameFormater=ParticipantHelper.getUserNameFormatValue(parentTask, formatNameUserIds);
				if(WfUtils.isNotEmpty(participantNameFormater)) {
					parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));//参与人名字
				}
				
				// Maps each user id to that user's cached position and stores the map on the
				// execution itself, not as a task-local variable.
				Map<Long, ParticipantPositionEntity> userPositionMap=new HashMap<>(userIds.size());
				for(Long userId:formatNameUserIds) {
					userPositionMap.put(userId, commandContext.getUserPosoitionCache(userId));
				}
				
				execution.setVariable("userPosition",userPositionMap);
			}
			((ExecutionEntity) execution).setCurrentTask(parentTask);
			((ExecutionEntity) execution).setCurrentTaskId(parentTask.getId());
			// Persists the execution so it points at the newly inserted parent task.
			executionEntityManager.update((ExecutionEntity) execution);//会审任务id到executionEntity
		}
		return skipInfo.isSkip();
	}
	
	/**
	 * Asks the delegation calculator for trustees of the given users and returns its trustee set,
	 * which may be null or empty. For each assignor it also builds two parallel lists from the
	 * delegation settings, skipping null entries. For example, assignor 7 with settings (id 70,
	 * trustee 8) and (id 71, trustee 9) yields {7:[8,9]} and {7:[70,71]}. Both maps are stored as
	 * JSON execution-local variables even when they are empty.
	 */
	private Set<Long> getTrusteeIds(TaskEntity parentTask, List<Long> userIds, DelegateExecution execution) {
		TaskDelegateCalculateResult taskDelegateCalculateResult = TaskDelegateCalculateUtil.getTrusteeIds(parentTask,
				userIds, new ArrayList<>());
		Set<Long> trusteeIds = taskDelegateCalculateResult.getTrustees();
		// 保存的是用户id下的受托人id以及委托规则的id
		Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys = taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys();
		// <用户id, 多个受托人id>
		Map<Long, List<Long>> userAndTrusteeIdMap = new HashMap<>();
		// <用户id, 用户对应的委托规则id>
		Map<Long, List<Long>> assignorIdAndDelegateIdsMap = new HashMap<>();
		if(assignorIdAndDelegateSettingEntitys != null && !assignorIdAndDelegateSettingEntitys.isEmpty()) {
			Set<Map.Entry<Long, List<DelegateSettingEntity>>> delegateSettings = assignorIdAndDelegateSettingEntitys.entrySet();
			for(Map.Entry<Long, List<DelegateSettingEntity>> delegateSetting : delegateSettings) {
				List<Long> delegateSettingTrusteeIds = new ArrayList<>();
				List<Long> assignorIdAndDelegateIds = new ArrayList<>();
				List<DelegateSettingEntity> values = delegateSetting.getValue();
				for(DelegateSettingEntity value : values) {
					if(value != null) {
						delegateSettingTrusteeIds.add(value.getTrusteeId());
						assignorIdAndDelegateIds.add(value.getId());
					}
				}
				userAndTrusteeIdMap.put(delegateSetting.getKey(), delegateSettingTrusteeIds);
				assignorIdAndDelegateIdsMap.put(delegateSetting.getKey(), assignorIdAndDelegateIds);
			}
		}
		execution.setVariableLocal(VariableConstants.YUNZHIJIA_TRUSTEEIDS, SerializationUtils.toJsonString(userAndTrusteeIdMap));
		execution.setVariableLocal(VariableConstants.YUNZHIJIA_ASSIGNORIDANDDELEGATE, SerializationUtils.toJsonString(assignorIdAndDelegateIdsMap));
		return trusteeIds;
	}

	/**
	 * Does nothing unless the activity is a YunzhijiaTask, and always returns true. It throws when
	 * the parent execution's approval flag is not a Boolean. It returns early without caching a
	 * comment when the parent execution has no current task.
	 */
	public boolean completeNormalLevel(DelegateExecution execution, Activity activity){//生成会审汇总决策
		YunzhijiaTask task = null;
		if(activity instanceof YunzhijiaTask){
			task = (YunzhijiaTask)activity;
			// Local variables of the task on the given execution; they are later copied wholesale
			// onto the parent task.
			Map<String, Object> variables = ((ExecutionEntity) execution).getCurrentTask().getVariablesLocal();//当前会审任务局部变量

			ExecutionEntity parentExecution = (ExecutionEntity)execution.getParent();//会审任务父节点
			Object yzjApprvoalInfo = parentExecution.getVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL);//会审汇总是否通过
			List<DecisionOption> decisions = task.getDecisionOptions();
			Object yzjResultNumber = parentExecution.getVariable(VariableConstants.YUNZHIJIARESULTNUMBER);//结果值（通过、驳回、强制驳回、终止）
			boolean approve = false;
			if(yzjApprvoalInfo instanceof Boolean){
				approve = (Boolean)yzjApprvoalInfo;
				// The decision is resolved first by matching the parent execution's result number,
				// and only if that fails by the approval flag and the audit type in the local
				// variables.
				DecisionOption decision = getYunzhijiaDecisionOption(decisions, yzjResultNumber);//DecisionOption
				if(decision == null){
					decision = getOriDecisionOption(decisions, approve, variables, task);
				}
				// The comment is created before the null check below, so an early return leaves it
				// unused.
				CommentEntity comment = Context.getCommandContext().getCommentEntityManager().create();
				TaskEntity taskEntity = parentExecution.getCurrentTask();
				if(taskEntity == null){
					return true;
				}
				comment.setTaskId(taskEntity.getId());//会审任务id
				// The group id is the parent task id as text; handleTaskLeave later finds the
				// approvers' comments with this same group value.
				comment.setGroupId(String.valueOf(taskEntity.getId()));//会审任务id
				comment.setBackToBack(task.getBackToBackVote());//是否背靠背投票
				comment.setType("comment");
				comment.setTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());//当前时间
				comment.setProcessInstanceId(parentExecution.getProcessInstanceId());//父节点实例id
				comment.setActivityId(parentExecution.getCurrentActivityId());//父节点当前节点id
				// The final message fills this template with the label chosen below; with no
				// decision the label stays an empty LocaleString.
				ILocaleString result = WfUtils.getPromptWordLocaleString("最终结果为%s",
						"ParticipantCalculatorImpl_6", "bos-wf-engine");
				ILocaleString value = new LocaleString();
				if(decision != null){
					comment.setDecisionType(decision.getAuditType());//审批
					comment.setResultNumber(decision.getNumber());
					String multiKey = BpmnModelUtil.getDecisionNameMultiKey(comment.getActivityId(), decision.getId());//根据节点id和决策id生成多语言所需多语言key  
					comment.setResultName(BpmnModelUtil.getMultiLangFieldValue(comment.getProcessInstanceId(),multiKey,decision.getName()));//审批名
					ILocaleString passed = WfUtils.getPromptWordLocaleString("【通过】。",
							"ParticipantCalculatorImpl_7", "bos-wf-engine");
					ILocaleString rejected = WfUtils.getPromptWordLocaleString("【驳回】。",
							"ParticipantCalculatorImpl_8", "bos-wf-engine");
					ILocaleString forceRejected = WfUtils.getPromptWordLocaleString("【强制驳回】。",
							"ParticipantCalculatorImpl_33", "bos-wf-engine");
					ILocaleString terminationed = WfUtils.getPromptWordLocaleString("【终止】。",
							"ParticipantCalculatorImpl_29", "bos-wf-engine");
					// The approval flag takes precedence over the decision's type; otherwise
					// force-reject, then reject, and any other type gets the terminate label.
					if(approve){
						value = passed;
					}else if("forceReject".equals(decision.getAuditType())){
						value = forceRejected;
					}else if("reject".equals(decision.getAuditType())){
						value = rejected;
					}else{
						value = terminationed;
					}
				}
				comment.setMessage(WfMultiLangUtils.getMultiLangValue(result, value));
				parentExecution.setTransientVariable(SUMDECISION, comment);//缓存sumDecision
				List<TaskEntity> tasks= Context.getCommandContext().getTaskEntityManager().findTasksByExecutionId(parentExecution.getId());//父节点对应的会审任务
				// The first task found on the parent execution is taken as the parent task and
				// replaces the comment's task id; if none exists, no audit variables are written
				// but the comment stays cached.
				TaskEntity parentTask = (tasks != null && !tasks.isEmpty()) ? tasks.get(0) : null;
				if(parentTask != null){
                    comment.setTaskId(parentTask.getId()); 
					parentExecution.setCurrentTask(parentTask);
					// The transient audit number is dropped and the copied local variables are
					// then overwritten by the comment's result number, so the parent task carries
					// the summary result rather than the last approver's choice.
					parentTask.removeTransientVariable(VariableConstants.AUDITNUMBER);
					parentTask.setVariablesLocal(variables);
					parentTask.setVariableLocal(VariableConstants.AUDITNUMBER, comment.getResultNumber());//审批数字编号
					parentTask.setVariableLocal(VariableConstants.AUDITNAME, comment.getCommentResult());//审批名
					String auditTypeValue = "";
					if(approve){
						auditTypeValue = "approve";
					}else if(decision != null){
						// Force-reject and reject both map to "reject", any other type maps to
						// "terminate", and a non-approving result with no decision leaves "".
						auditTypeValue = !"reject".equals(decision.getAuditType())&&!"forceReject".equals(decision.getAuditType())? "terminate" : "reject";
					}
					parentTask.setVariableLocal(VariableConstants.AUDITTYPE, auditTypeValue);
					parentTask.setVariableLocal(VariableConstants.AUDITMESSAGE, comment.getMessage());//审批信息
					
					parentTask.setVariableLocal(VariableConstants.BUSINESSMODEL, task.getBusinessModel());//业务模式
					parentTask.setVariableLocal(VariableConstants.SHOWTHROUGHRULES, String.valueOf(task.isShowThroughRules()));//显示通过规则
					parentTask.setVariableLocal(VariableConstants.THROUGHRULESTYPE, task.getThroughRulesType());//通过规则类型
					parentTask.setVariableLocal(VariableConstants.RULESCONTENT, task.getRulesContent());//普通通过规则
					// Exactly one pass-rule variable is written: the fraction, the any-one marker,
					// or otherwise the percentage.
					if(YunzhijiaTask.PASSTYPE_FRACTION.equals(task.getPasstype())){
						parentTask.setVariableLocal(VariableConstants.PASSFRACTION, task.getPassfraction());//分数通过规则
					}else if(YunzhijiaTask.PASSBYANYONE.equals(task.getPasstype())){
						parentTask.setVariableLocal(VariableConstants.PASSTYPE,task.getPasstype());//任一人通过
					}else{
						parentTask.setVariableLocal(VariableConstants.PASSPERCENTAGE, task.getPassPercentage());//百分比通过
					}
					if(approve){
						parentTask.removeVariableLocal(VariableConstants.NEXTNODEID);//去掉选择驳回的节点.
					}else if(decision != null){
						String nextNode = (String)parentTask.getVariableLocal(VariableConstants.NEXTNODEID);//从会审任务局部变量中获取已选择的要驳回的节点id
						// A rejection keeps a target node that was already chosen; only when none
						// was chosen is one derived from the decision, and a terminate removes any
						// target.
						if(WfUtils.isEmpty(nextNode) && ("reject".equals(decision.getAuditType())||"forceReject".equals(decision.getAuditType()))){//未选择驳回节点且为驳回或强制驳回时
							nextNode = getNextNodeId(execution, decision);//选择的需驳回的节点id
							// The dynamic type is set to reject unless it already marks an abort
							// caused by rejecting to the parent process, which is kept.
							if (!(VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS.equals(parentTask.getVariableLocal(VariableConstants.DYNTYPE)))) {
                                parentTask.setVariableLocal(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);//动态节点的类型为：驳回
                            }
							parentTask.setVariableLocal(VariableConstants.NEXTNODEID, nextNode);//选择驳回的节点id
						}else if("terminate".equals(decision.getAuditType())){
							parentTask.removeVariableLocal(VariableConstants.NEXTNODEID);
						}
					}
				}
			}else{
				// Reached when the parent execution's approval flag is missing or not a Boolean,
				// so no summary decision can be formed.
				throw new WFException(WFErrorCode.engineError(), ResManager.loadKDString("会审节点生成汇总信息失败，找不到汇总决策类型。", "YunzhijiaParallelMultiInstanceBehavior_9", "bos-wf-engine", new Object[0]));
			}
		}
		return true;
	}
	/**
	 * Reads decision options from the current flow element, falling back to the deployed process
	 * model when that list is empty. For the option whose number equals the given one, it returns
	 * the first upper-level node for reject-to-previous options and otherwise the first configured
	 * reject target. It returns "" when nothing matches or the matching option has no reject
	 * targets.
	 */
	protected String getNextNodeId(DelegateExecution execution, DecisionOption decis) {
		List<DecisionOption> decisionOptions = ((YunzhijiaTask) execution.getCurrentFlowElement()).getDecisionOptions();//动态获取
		if(CollectionUtil.isEmpty(decisionOptions)){
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess((execution.getProcessDefinitionId()), execution.getProcessInstanceId());
			YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)process.getFlowElement(execution.getCurrentActivityId());
			decisionOptions = yunzhijiaTask.getDecisionOptions();//原模型中获取
		}
		for (DecisionOption decision : decisionOptions) {
			if (decis != null && decis.getNumber().equals(decision.getNumber())) {
				if (decision.isRejectPreNodeScene()) {//判断是否为驳回到上一节点
					List<SelectNodesModel> rejectOptions = DynamicFlowUtil.getUpperLevel(((ExecutionEntity) execution).getCurrentTask());//上级节点
					return rejectOptions.get(0).getItemId();
				} else {//驳回到指定节点
					List<SelectNodesModel> rejectOptions = decision.getRejectOptions();//驳回选项
					if (rejectOptions != null && !rejectOptions.isEmpty()) {
						return rejectOptions.get(0).getItemId();
					}
				}
			}
		}
		return "";
	}


	/**
	 * Returns the parent task found through the current child task's parent id, or null when the
	 * execution has no current task. The three per-node counters are always removed from the
	 * process instance. A cached summary comment selects the completion path; without one, only a
	 * jump triggers cleanup.
	 */
	public TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump,ExecutionEntity executionToUse, Activity activity){
		CommentEntity comment = (CommentEntity)executionToUse.getTransientVariable(SUMDECISION);
		TaskEntity parentTask = null;   //会审主任务
		TaskEntity task=execution.getCurrentTask();//会审子任务
		if(task!=null) {
			parentTask=Context.getCommandContext().getTaskEntityManager().findById(task.getParentTaskId());
		}
		ExecutionEntity procinst = executionToUse.getProcessInstance();
		if(procinst != null){       
			// Counter keys are "nodeNumber-constant", e.g. node number "N1" gives "N1-" followed
			// by the constant.
			procinst.removeVariable(String.format("%s-%s",((YunzhijiaTask) activity).getNumber(),VariableConstants.YZJSUBINSTNUM));
			procinst.removeVariable(String.format("%s-%s",((YunzhijiaTask) activity).getNumber(),VariableConstants.YZJCONSENTVOTENUM));
			procinst.removeVariable(String.format("%s-%s",((YunzhijiaTask) activity).getNumber(),VariableConstants.YZJRECEIVEDTASKUSERS));
	    }
		if(comment != null){
			QFilter proinstIdFilter = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());//流程实例id
			QFilter groupIdFilter = new QFilter("groupId", "=", String.valueOf(execution.getCurrentTask().getParentTaskId()));//子任务的父任务id（会审主任务）
			// The summary comment is not inserted yet, so this query returns only the approvers'
			// comments grouped under the parent task.
			List<CommentEntity> childrenComments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[]{proinstIdFilter,groupIdFilter},true);
			if(childrenComments!=null && !childrenComments.isEmpty()){
				ILocaleString assignee = new LocaleString();
				int size = childrenComments.size();
				CommentEntity c = null;
				int step = 9;
				// Joins each approver's name per language, adding a comma after every comment
				// except the last, e.g. A then B gives "A,B"; the step becomes the larger of 9 and
				// the highest child step, plus one, e.g. child steps 3 and 5 give 10, a child step
				// of 12 gives 13.
				for(int i=0;i<size;i++){
					c = childrenComments.get(i);
					step = Math.max(step, c.getStep());
					ILocaleString name = c.getTaskAssignee();
					for(String key:name.keySet()){
						String value = assignee.get(key);
						StringBuilder sb = null;
						if(value == null){
							sb = new StringBuilder();
						}else{
							sb = new StringBuilder(value);
						}
						sb.append(name.get(key));
						if(i<size-1){
							sb.append(',');
						}
						assignee.put(key, sb.toString());
					}
				}
				if(assignee != null && !WfUtils.isEmpty(assignee.toString())){
					comment.setAssignee(assignee);
				}
				step++;
				comment.setStep(step);
			}
			// Stores the summary, deletes the parent task as completed, and removes the cached
			// comment so a second call finds nothing to insert.
			Context.getCommandContext().getCommentEntityManager().insert(comment);
			Context.getCommandContext().getTaskHelper().deleteTask(comment.getTaskId(), DeleteReason.TASK_COMPLETE, false, false);
			executionToUse.removeTransientVariable(SUMDECISION);
			
			// Complete listeners run on the parent task after its deletion, then subscribers are
			// notified.
			Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(parentTask, "complete");
			sendSubscribeMsg(parentTask,comment);
		}else{
			// On a jump without a summary, comments grouped under the current task's id are
			// deleted and the parent task is marked skipped and then deleted.
			if (jump) {//跳转离开节点时
				if(execution.getCurrentTask()!=null && execution.getCurrentTask().getId()!=null) {
					QFilter filter0 = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());//流程实例id
					QFilter filter = new QFilter("groupId", "=", execution.getCurrentTask().getId().toString());//子任务id
					Context.getCommandContext().getCommentEntityManager().deleteByFilters(new QFilter[] { filter0 , filter });//删除不需要的评论
				}
				if(parentTask!=null) {
					Context.getCommandContext().getTaskEntityManager().changeTaskExecutionType(parentTask, "skip");//跳过主任务
					Context.getCommandContext().getTaskHelper().deleteTask(parentTask.getId(), "task skip", false, false);//删除主任务
				}
			}
		}
		//触发删除子任务的事件
		Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper(). executeTaskListeners(execution.getCurrentTask(), "delete");
		// Delete listeners for the child task have just fired on both paths.
		return parentTask;
	}
	
	/**
	 * Logs and returns when the task is null. Otherwise it builds the message from the task
	 * subject, entity name, task name and the comment text. It sends it only to participants under
	 * this parent task whose subscribe flag is set, and sends nothing when that list is empty.
	 */
	private void sendSubscribeMsg(TaskEntity taskEntity,CommentEntity comment){
		if(taskEntity == null){
			logger.debug(String.format("task[%s] is null when leave yunzhijia audit node.", comment == null? null: comment.getTaskId()));
			return;
		}
		ILocaleString taskSubject = taskEntity.getSubject();
		ILocaleString entityName = taskEntity.getEntityName();
		ILocaleString taskName = taskEntity.getName();
		ILocaleString commentMsg = comment.getCommentMessage();
		ILocaleString subject = WfUtils.getPromptWordLocaleString("您订阅的主题为【%1$s】的【%2$s】在【%3$s】节点已经审批结束，%4$s",
				"ParticipantCalculatorImpl_13", "bos-wf-engine");
		ILocaleString message = WfMultiLangUtils.getMultiLangValue(subject, taskSubject,entityName, taskName,commentMsg);
		//查找子任务参与人中需要订阅的
		HistoricIdentityLinkEntityManager manager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
		List<Long> userIds = manager.findParticipantsByParentTaskIdAndSubscribe(taskEntity.getId(), true);
		if(!userIds.isEmpty()){
			MessageContext ctx = MessageServiceUtil.buildMessageContext(taskEntity.getId());
			
			MessageInfo info = MessageServiceUtil.buildMessageInfo(taskEntity.getProcessInstanceId(), taskEntity.getTaskDefinitionKey());
			info.setMessageContent(message);
			info.setUserIds(userIds);
			info.setTplScene(MessageTypeEnum.SUBSCRIBEYZJRESULT.getNumber());
			info.setEntityNumber("wf_hitaskinst");
			
			Context.getCommandContext().getMessageService().sendMessage(ctx,info);
		}
	}
	
	/**
	 * Returns null for a null number; otherwise the first option whose number equals the number's
	 * text ignoring case, or null when none does.
	 */
	private DecisionOption getYunzhijiaDecisionOption(List<DecisionOption> decisions, Object yzjResultNumber){
		DecisionOption decision = null;
		if(yzjResultNumber == null){
			return null;
		}
		String resultNumber = yzjResultNumber.toString();
		for(DecisionOption dec:decisions){
			if(dec.getNumber().equalsIgnoreCase(resultNumber)){
				decision = dec;
				break;
			}
		}
		return decision;
	}
	/**
	 * With approval it returns the first approve-type option. If the task's audit type is
	 * force-reject it returns the first force-reject option. In the one-vote-veto model with an
	 * audit number present, it returns only the option whose number equals that value exactly and
	 * does not fall back to a reject option. Otherwise it returns the first reject option. It
	 * returns null when nothing matches.
	 */
	private DecisionOption getOriDecisionOption(List<DecisionOption> decisions, boolean approve, Map<String, Object> variables, YunzhijiaTask task){
		DecisionOption decision = null;
		if(approve){
			for(DecisionOption dec:decisions){
				if("approve".equalsIgnoreCase(dec.getAuditType())){
					decision = dec;
					break;
				}
			}
		}else{
			Object auditType = variables.get(VariableConstants.AUDITTYPE);
			if("forceReject".equalsIgnoreCase((String)auditType)){
				for(DecisionOption dec:decisions){
					if("forceReject".equalsIgnoreCase(dec.getAuditType())){
						decision = dec;
						break;
					}
				}
			}else{
				Object auditNumber = variables.get(VariableConstants.AUDITNUMBER);
				boolean isOneVoteVeto = YunzhijiaTask.ONE_VOTE_VETO.equals(task.getBusinessModel());
				for(DecisionOption dec:decisions){
					// For example, under one-vote veto with audit number "R2", only the option
					// numbered "R2" is chosen; without an audit number the first reject-type
					// option is used instead.
					if(isOneVoteVeto && auditNumber != null){
						if(auditNumber.equals(dec.getNumber())){
							decision = dec;
							break;
						}
					}else if("reject".equalsIgnoreCase(dec.getAuditType())){
						decision = dec;
						break;
					}
				}
			}
		}
		return decision;
	}
}
