/*
 * Runs one child task of a multi-instance audit node whose instances hang under a parent task, and
 * reports each child's outcome back to that parent. execute lets the base behavior create the
 * task, links the task and its identity links to the parent task id, then asks isManualProcessing
 * whether the child can be closed automatically; that check draws on getLastAuditInfo,
 * isNotAutoAudit and isSensitiveFieldsChange. On the manual path it plans jobs and listeners, and
 * a cache flag keyed by the parent task id limits circulation, coordination and pre-computation to
 * the first child of each parent. Both paths end by queuing a ChildInstanceReport on the agenda.
 * handleParticipants builds each child's single participant, plus trustees, from execution
 * variables instead of calculating them from the model.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditInfoCmd;
import kd.bos.workflow.engine.impl.cmd.GetYunzhijiaTaskParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;

public class YunzhijiaTaskActivityBehavior extends AuditTaskActivityBehavior implements IReport {
	private static final long serialVersionUID = 1937329269944351843L;
	/**
	 * Used as the 100 in the vote-share percentage computed in canCreateTodoWhenSameAuditor.
	 */
	private static final int NUMBER_OF_PERCENT = 100;
	/**
	 * Serves both as the execution variable name for the position map and as the inner key for the
	 * position names within each entry.
	 */
	private static final String USERPOSITION = "userPosition";

	public YunzhijiaTaskActivityBehavior(YunzhijiaTask auditTask) {
		super(auditTask);
	}

	@Override
	public void execute(DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		// The base behavior creates the task; when it leaves the task without an id, no child
		// exists, so nothing is processed or reported.
		super.execute(execution);
		TaskEntity task = ((ExecutionEntity) execution).getCurrentTask();
		boolean hasTask = WfUtils.isNotEmpty((task.getId()));
		if (!hasTask) {
			return;
		}
		// Starts out marked "byHand"; the execution type is replaced only when the task is handled
		// automatically.
		ChildInstanceReport reportInfo = new ChildInstanceReport(execution, task, "byHand");
		// Either start variant of the parent's local last-dealt-node marker is rewritten to START;
		// any other value, or no value, is left unchanged.
		if (execution.getParent().getVariableLocal(VariableConstants.LASTUSERDEALNODE) != null && (VariableConstants.STARTPROCESSINSTANCE
				.equals(execution.getParent().getVariableLocal(VariableConstants.LASTUSERDEALNODE)) || VariableConstants.STARTSTRONGCONTROL
						.equals(execution.getParent().getVariableLocal(VariableConstants.LASTUSERDEALNODE)))) {
			execution.getParent().setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
		}

		Long parentTaskId = ((ExecutionEntity) execution.getParent()).getCurrentTaskId();

		// For a back-to-back vote every child gets group id "1".
		if (((YunzhijiaTask) userTask).getBackToBackVote()) {
			task.setYzjGroupId("1");
		}
		task.setParentTaskId(parentTaskId);
		Long participantId = null;
		// Every identity link takes the parent task id; participantId ends up holding the user of
		// the last link.
		Iterator<IdentityLinkEntity> iter = task.getIdentityLinks().iterator();
		while (iter.hasNext()) {
			IdentityLinkEntity link = iter.next();
			link.setParenttaskid(task.getParentTaskId());
			participantId = link.getUserId();
		}
		// Records the new parent task id in history so it matches the runtime task.
		commandContext.getHistoryManager().recordTaskParentTaskIdChange(task.getId(), task.getParentTaskId());
		boolean manualProcessing = true;
		boolean yunzhijiaRejectBackNotSkip = false;
		// A true YUNZHIJIA_REJECTBACKNOTSKIP flag on the parent task forces manual handling and
		// skips the auto-audit check entirely; without a parent task or without the variable, the
		// check runs.
		VariableInstance variableInstance = task.getParentTaskInstance() == null ? null
				: task.getParentTaskInstance().getVariableInstanceLocal(VariableConstants.YUNZHIJIA_REJECTBACKNOTSKIP);
		logger.debug(String.format("YunzhijiaTaskActivityBehavior,task is %s;task.getParentTaskInstance() is %s", task,
				task.getParentTaskInstance()));
		if (variableInstance != null)
			yunzhijiaRejectBackNotSkip = (boolean) variableInstance.getValue();
		if (!yunzhijiaRejectBackNotSkip)
			manualProcessing = this.isManualProcessing(task, execution);
			
		if (manualProcessing){
			// Calculated before the once-per-parent block, because that block filters this list in
			// place and then hands it to doAutoCoordinate.
			List<Long> autoCoordinatorIds = TaskDelegateCalculateUtil.calcAutoCoordinatorIdsWithDelegation(commandContext, (ExecutionEntity)execution, task, auditTask);
			
			TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);
			
			// Compares against the exact type string, so a behavior whose model reports another
			// type plans no to-do job here.
			if("YunzhijiaTask".equals(auditTask.getType())){
				planToDoJob(commandContext,task.getId(),execution);
			}
			
			// Sibling children share one parent task id, so only the first child to arrive plans
			// the "start" circulation job, does the coordination and runs pre-computation; later
			// siblings find the flag already set.
			boolean isSetted = WfCacheHelper.isSettedYunzhijiaTaskParentId(parentTaskId);
			if(!isSetted){
				planAutoCirculateJob(commandContext, execution, task.getId(), "start");
				WfCacheHelper.setYunzhijiaTaskParentId(parentTaskId);
				if(!WfUtils.isTesting()){
					// Trustees of the team members are removed first, so that doAutoCoordinate
					// does not receive them.
					excludeTrustFromAutoCoordinateIds(commandContext, task, autoCoordinatorIds);
					doAutoCoordinate(commandContext, (ExecutionEntity)execution, auditTask, parentTaskId, autoCoordinatorIds);
					PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(),"through",auditTask,task);
				}
			}
				
			TaskBehaviorUtil.dispatchTaskAssignListener(task,"YunzhijiaTask");	//task assignListener
			// The created-task event gets a fresh list copied from the task's participants.
			if ("YunzhijiaTask".equals(userTask.getType()))
			{
				triggerCreateTaskEvent(task,new ArrayList<>(task.getParticipants()),commandContext);
			}	
		}else{				
			// On the automatic path isManualProcessing stored the execution type under
			// "<taskDefinitionKey>-<EXECUTIONTYPE>", with the value "byAuto". Here it moves into
			// the report, and removing it keeps it from leaking into a later pass through the same
			// node.
			String vkey = String.format("%s-%s", task.getTaskDefinitionKey(),VariableConstants.EXECUTIONTYPE);
			reportInfo.setExecutionType((String)execution.getTransientVariable(vkey));
			execution.removeTransientVariable(vkey);
		}
		// Runs on both paths, so the parent learns of every child that has a task.
		report((ExecutionEntity)execution,reportInfo);
	}
	
	@Override
	public boolean isManualProcessing(TaskEntity task,DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		boolean manualProcessing = true;
		boolean isNotAutoAudit = isNotAutoAudit(execution);
		
		TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
		Long participantId = null;
		// Repeats the parent-id linking from execute, because this method can also be called
		// through the base class; participantId again ends up as the last link's user.
		Iterator<IdentityLinkEntity> iter = task.getIdentityLinks().iterator();
		while (iter.hasNext()) {
			IdentityLinkEntity link = iter.next();
			link.setParenttaskid(task.getParentTaskId());
			participantId = link.getUserId();
		}
		
		AuditInfo auditInfo = getLastAuditInfo(task, participantId, commandContext, isNotAutoAudit);
		boolean sameAsStarter = taskHelper.isStarterSameAsAuditor(task);
		if (sameAsStarter || auditInfo.isAutoAudit()) {
			DecisionOption option = null;
			// The recorded decision number is used only for a real earlier audit; when the starter
			// matches, or no number was recorded, the node's default decision applies.
			if (!sameAsStarter && !WfUtils.isEmpty(auditInfo.getAuditNumber()))
				option = WfUtils.getDecisionOption(auditTask, auditInfo.getAuditNumber());
			else
				option = WfUtils.getDefaultDecision(auditTask);
			// When the starter matches, the audit is done in the starter's name; the earlier audit
			// message is passed only for an automatic audit.
			participantId = sameAsStarter ? task.getStarterId() : participantId;
			taskHelper.doAutoAudit((ExecutionEntity) execution, option, participantId,
					auditInfo.isAutoAudit() ? auditInfo.getAuditMsg() : null);
			execution.setTransientVariable(String.format("%s-%s", task.getTaskDefinitionKey(),VariableConstants.EXECUTIONTYPE), "byAuto");
			manualProcessing = false;
		} else {
			manualProcessing = doSamePartiRule(execution, task);
		}
		
		return manualProcessing;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void excludeTrustFromAutoCoordinateIds(CommandContext commandContext,TaskEntity task,List<Long> autoCoordinatorIds) {
		TaskEntity parentTask = task.getParentTaskInstance();
		if (parentTask == null) {
			return;
		}
		
		Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
		String teamMemberIds = teamMemberIdsObj != null ? (String) teamMemberIdsObj : "";
		if(WfUtils.isEmpty(teamMemberIds) || CollectionUtil.isEmpty(autoCoordinatorIds)){
			return;
		}
		
		List<Long> participantIds = (List) WfUtils.stringToCollection(teamMemberIds, ",");
		if (CollectionUtil.isEmpty(participantIds)) {
			return;
		}
		
		DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();
		for (Long participantId : participantIds ) {
			Set<Long> trustParticipants = TaskBehaviorUtil.findTrustParticipants(delegateEntityManager, participantId, task, new HashMap<>());
			if (CollectionUtil.isNotEmpty(trustParticipants)) {
				for (Long trustParticipant : trustParticipants) {
					// trustParticipant is a Long, so remove(Object) runs and deletes by value
					// rather than by index.
					autoCoordinatorIds.remove(trustParticipant);
				}
			}
		}
	}


    @Override
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {
        super.setTaskOtherProperties(task, execution);
        
        // Sets the parent link when the task is created as well, before execute links the identity
        // links.
        Long parentTaskId = execution.getParent().getCurrentTaskId();
        task.setParentTaskId(parentTaskId);
    }

	@Override
	public SkipInfo getSkipInfo(TaskEntity task,ExecutionEntity execution) {
		// A task that merely meets a skip condition is still created at this node; any other skip
		// reason is passed through unchanged.
		SkipInfo  skipInfo = DynamicFlowUtil.isSkipTask(userTask, task, execution);
		if( SkipReason.MEETSKIPCONDITION.equals( skipInfo.getSkipReason()))
		{
			 skipInfo = new SkipInfo(false);
		}
		return skipInfo;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey, ParticipantCalculator participantCalculator, DelegateExecution execution, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, TaskEntity task) {
		ArrayList<Long> userIds = new ArrayList<Long>();
		Long userId = (Long) execution.getVariable("participant");
		if (userId != null) {
			userIds.add(userId);
		}
		addTrusteeIdTouUserIds(execution, assignorIdAndDelegateSettingEntitys, userIds, userId);

		Object userPositionVariable = execution.getVariable(USERPOSITION);
		Map<String, ParticipantPositionEntity> userPositionMap = userPositionVariable == null ? null : (Map<String, ParticipantPositionEntity>) userPositionVariable;
		if (userPositionMap != null && userPositionMap.get(String.valueOf(userId)) != null) {
			// The entries are read as plain maps with the keys "type", "userPosition" and "dpt",
			// hence the cast through a raw Map.
			Map<String, Object> participantPositionMap = (Map<String, Object>) (Map) userPositionMap.get(String.valueOf(userId));
			String type = (String) participantPositionMap.get("type");
			Map<String, String> userPositionNameMap = (Map<String, String>) participantPositionMap.get(USERPOSITION);
			Map<String, String> dptMap = (Map<String, String>) participantPositionMap.get("dpt");
			ILocaleString userPosition = new LocaleString();
			ILocaleString dpt = new LocaleString();
			// Fills a value for every supported language; a language missing from the stored names
			// gets a null value.
			for (Lang supportLang : WfUtils.getSupportLangs()) {
				String lang = supportLang.toString();
				if (userPositionNameMap != null)
					userPosition.put(lang, userPositionNameMap.get(lang));
				if (dptMap != null)
					dpt.put(lang, dptMap.get(lang));
			}
			logger.debug(String.format("userPosition值为%s，dpt值为：%s", userPosition, dpt));
			ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition,
					type, dpt);
			Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
		}
		return userIds;
	}

	@SuppressWarnings("unchecked")
	private void addTrusteeIdTouUserIds(DelegateExecution execution,
			Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, ArrayList<Long> userIds,
			Long userId) {
		String trusteeIdsStr = execution.getVariable(VariableConstants.YUNZHIJIA_TRUSTEEIDS) == null ? " "
				: (String) execution.getVariable(VariableConstants.YUNZHIJIA_TRUSTEEIDS);
		if (WfUtils.isNotEmpty(trusteeIdsStr)) {
			Map<String, List<Object>> userAndTrusteeIdMap = (Map<String, List<Object>>) SerializationUtils
					.fromJsonString(trusteeIdsStr, Map.class);
			List<Object> trusteeIds = userAndTrusteeIdMap.get(String.valueOf(userId));
			if (trusteeIds != null && trusteeIds.isEmpty() == false) {
				List<Long> truseteeIdList = new ArrayList<>();
				// JSON numbers come back as Integer or Long depending on their size; both are
				// widened to Long, and any other type is dropped.
				for (Object trusteeId : trusteeIds) {
					if (trusteeId instanceof Integer) {
						truseteeIdList.add(Long.valueOf((Integer) trusteeId));
					} else if (trusteeId instanceof Long) {
						truseteeIdList.add((Long) trusteeId);
					}
				}
				if (truseteeIdList.isEmpty() == false) {
					userIds.addAll(truseteeIdList);
				}
			}
		}
		String assignorIdAndDelegateStr = execution.getVariable(VariableConstants.YUNZHIJIA_ASSIGNORIDANDDELEGATE) == null ? " "
				: (String) execution.getVariable(VariableConstants.YUNZHIJIA_ASSIGNORIDANDDELEGATE);
		if (WfUtils.isNotEmpty(assignorIdAndDelegateStr)) {
			Map<String, List<Object>> assignorIdAndDelegateMap = (Map<String, List<Object>>) SerializationUtils
					.fromJsonString(assignorIdAndDelegateStr, Map.class);
			List<Object> assignorIdAndDelegates = assignorIdAndDelegateMap.get(String.valueOf(userId));
			List<Long> assignorIdAndDelegateList = new ArrayList<>();
			if (assignorIdAndDelegates != null && assignorIdAndDelegates.isEmpty() == false) {
				for (Object assignorIdAndDelegate : assignorIdAndDelegates) {
					if (assignorIdAndDelegate instanceof Integer) {
						assignorIdAndDelegateList.add(Long.valueOf((Integer) assignorIdAndDelegate));
					} else if (assignorIdAndDelegate instanceof Long) {
						assignorIdAndDelegateList.add((Long) assignorIdAndDelegate);
					}
				}
			}

			// Whenever the delegate variable is present, the query runs and its result is put
			// under userId, even if no ids were found for that user.
			List<DelegateSettingEntity> delegateSettingEntitys = Context.getCommandContext()
					.getDelegateSettingEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("id", "in", assignorIdAndDelegateList) });
			assignorIdAndDelegateSettingEntitys.put(userId, delegateSettingEntitys);
		}
	}

	@Override
	protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext,DelegateExecution execution,TaskEntity task){
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),execution.getProcessInstanceId());
		if(Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			Object participant = execution.getVariable("participant");
			Long starterId = task.getStarterId();
			if(starterId.equals(participant))
				return false;
			
			List<Long> participants = new GetYunzhijiaTaskParticipantsCmd(execution.getId()).execute(commandContext);
			boolean canCreateTodo = true;
			if(!participants.contains(starterId)) {
				return canCreateTodo;
			}
			
			YunzhijiaTask yzjTask = (YunzhijiaTask)process.getFlowElement(task.getTaskDefinitionKey());
			DecisionOption decision =  WfUtils.getDefaultDecision(yzjTask);
			switch (yzjTask.getBusinessModel()) {
				case YunzhijiaTask.PASS_BY_ONE:
					if("approve".equals(decision.getAuditType()))
						canCreateTodo = false;
					break;
				case YunzhijiaTask.ONE_VOTE_VETO:
					if("reject".equals(decision.getAuditType()))
						canCreateTodo = false;
					break;
				case YunzhijiaTask.VOTE_ON_PROPORTION:
					// Measures the starter's single vote as a share of all participants. Example:
					// 4 participants give 25; with votePercentage 30 this is not a pass, so a
					// to-do is still created, while 2 participants give 50, which passes.
					boolean pass = NUMBER_OF_PERCENT / Double.parseDouble(String.valueOf(participants.size())) >= yzjTask.getVotePercentage(); 
					if("approve".equals(decision.getAuditType()) && pass)
						canCreateTodo = false;
					break;
				default:
					break;
			}
			return canCreateTodo;
		}	
		boolean canCreateTodo = true;
		YunzhijiaTask yzjTask = (YunzhijiaTask)process.getFlowElement(task.getTaskDefinitionKey());
		// Suppression applies only when automatic audit is allowed, that is, the task was not
		// reached by reject or jump and no sensitive field changed.
		if(yzjTask.isNoNeedCountersign()) {
			boolean isNotAutoAudit = isNotAutoAudit(execution);
			if(!isNotAutoAudit) {
				Long participant = WfUtils.getLongValueFromObj(execution.getVariable("participant"));
				AuditInfo auditInfo = getLastAuditInfo(task, participant, commandContext, isNotAutoAudit);
				canCreateTodo = !auditInfo.isAutoAudit();
				if(canCreateTodo) {
					int userCount = 0;
					Long parentTaskId = null;
					DelegateExecution executionParent = execution.getParent();
					if(null != executionParent) {
						Object userCountObj = executionParent.getVariable("nrOfInstances");
						// The instance count is used only when it is stored as an Integer; with no
						// parent, or any other type, it stays 0 and the to-do is created.
						if(null != userCountObj && userCountObj instanceof Integer) {
							userCount = Integer.parseInt(userCountObj.toString());
						}
						parentTaskId = executionParent.getCurrentTaskId();
					}
					if(0 != userCount){
						canCreateTodo = !AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution,yzjTask,userCount,commandContext,parentTaskId);
					}
				}
			}	
		}
		return canCreateTodo;
	}
	
	
	/**
	 * Queries the last "approve" audit by the participant at the same definition key and process
	 * instance only for a no-countersign node with auto audit allowed. In every other case it
	 * returns an entry with autoAudit false, which sends the callers down the manual path.
	 */
	private AuditInfo getLastAuditInfo(TaskEntity task,Long participantId,CommandContext commandContext,boolean isNotAutoAudit) {
		AuditInfo auditInfo = null;
		boolean isNoNeedCountersign = false;
		YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) auditTask;
		if(null != yunzhijiaTask)
			isNoNeedCountersign = ((YunzhijiaTask) auditTask).isNoNeedCountersign();
		if (isNoNeedCountersign && !isNotAutoAudit) {
			Iterator<IdentityLinkEntity> iter = null; 
			// With no participant given, the user of the last identity link is used.
			if (WfUtils.isEmpty(participantId)) {
				iter = task.getIdentityLinks().iterator();
				// the last identity link wins
				while (iter.hasNext()) {
					IdentityLinkEntity link = iter.next();
					participantId = link.getUserId();
				}
			}
			auditInfo = new GetLastAuditInfoCmd(task.getProcessInstanceId(), task.getTaskDefinitionKey(),
					"approve", participantId).execute(commandContext);
		} else {
			auditInfo = new AuditInfo(isNoNeedCountersign, null);
			auditInfo.setAutoAudit(false);
		}
		return auditInfo;
	}
	
	/**
	 * Coming in by reject or jump, or after a sensitive field change, rules out automatic audit.
	 * The sensitive-field check queries comments every time it is called.
	 */
	private boolean isNotAutoAudit(DelegateExecution execution) {
		boolean sensitiveFieldsChange = isSensitiveFieldsChange(execution); 
		return (VariableConstants.DYNTYPE_REJECT.equals(execution.getVariable(VariableConstants.COMINGINWAY))
				|| VariableConstants.DYNTYPE_JUMP.equals(execution.getVariable(VariableConstants.COMINGINWAY)) || sensitiveFieldsChange);
	}
	
	/**
	 * Walks the business key's comments from the newest step backwards. Comments from this
	 * activity in the current parent group are skipped. The first comment from this activity in
	 * another group ends the walk with false, so only changes made after the node's last earlier
	 * pass count. Any comment with a sensitive field change met before that point gives true.
	 */
	private boolean isSensitiveFieldsChange(DelegateExecution execution) {  
		String businessKey = execution.getBusinessKey();
		QFilter qFilter = new QFilter("businessKey", "=", businessKey);
		QFilter[] filters = {qFilter};
		CommandContext commandContext = Context.getCommandContext();
		String selectFields = "id, activityid, groupid, resultnumber, decisiontype, step, businesskey, sensitivefieldchange";
		List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(filters, selectFields, "step desc");
		if(CollectionUtil.isNotEmpty(comments)) {
			String currentActivityId = execution.getCurrentActivityId();
			Long currentParentTaskId = ((ExecutionEntity) execution.getParent()).getCurrentTaskId(); 
			for(CommentEntity comment : comments) {
				String activityId = comment.getActivityId();
				if(StringUtils.equals(activityId, currentActivityId)) {
					if(currentParentTaskId != null && comment.getGroupId().equals(currentParentTaskId.toString())) {
						continue;
					} 
					return false;
				} 
				if(WfUtils.isNotEmpty(comment.getSensitivefieldchange())) {
					return true;
				}
			}
		}
		return false; 
	}

	@Override
	public void report(ExecutionEntity execution, ChildInstanceReport reportInfo) {		
		if(null != reportInfo) {
			Context.getAgenda().planChildInstanceReportOperation(execution, reportInfo);
			reportInfo = null;
		}
	}

}
