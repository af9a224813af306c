/*
 * For one task and a chosen decision number, works out the user task nodes that follow and who may
 * handle them. It goes on only when the current node is a user task and the decision with the
 * matching number has audit type approve. It then precomputes the next nodes with
 * GetNextUseableUserTaskNodeCmd in the current command context. Each next user task node is keyed
 * by its id and maps to its candidate user ids, plus computed allow, required and black lists when
 * manual person range is on.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * @Description 取下一节点的有效人员和人员范围
 */
public class GetNextUseableUserAndScopeCmd implements Command<Map<String, Map<String, List<Long>>>>, Serializable {

	private static final long serialVersionUID = -7784787607614497987L;

	/**
	 * Keys of the inner map for one next node; the last three are put only when their lists are
	 * computed.
	 */
	private static final String USEABLE_USER = "useableUser";
	private static final String WHITE_LIST = "whiteList";
	private static final String BLACK_LIST = "blackList";
	private static final String MUST_LIST = "mustList";
	/**
	 * Variable names passed to the next-node computation.
	 */
	private static final String IS_PRE_ASSIGN = "isPreAssign";
	private static final String AUDIT_TYPE = "auditType";
	private static final String AUDIT_NUMBER = "auditNumber";
	/**
	 * Keys read from each map that the next-node computation returns.
	 */
	private static final String USERS = "users";
	private static final String NEXT_NODE = "nextNode";

	private static final String APPROVE = "approve";

	private Long taskId;
	private String auditNumber;

	public GetNextUseableUserAndScopeCmd(Long taskId, String auditNumber) {
		this.taskId = taskId;
		this.auditNumber = auditNumber;
	}

	@Override
	public Map<String, Map<String, List<Long>>> execute(CommandContext commandContext) {
		Map<String, Map<String, List<Long>>> result = new HashMap<>();
		// A missing task or model gives null here, which fails the instanceof test and yields an
		// empty result.
		FlowElement flowElement = getModelByTaskId(commandContext);
		if (!(flowElement instanceof UserTask)) {
			return result;
		}
		UserTask currNodeModel = (UserTask) flowElement;
		List<DecisionOption> decisionOptions = currNodeModel.getDecisionOptions();
		// Example: options [number Consent, audit type approve] with auditNumber Consent give
		// approve; an unmatched number gives the empty string and so an empty result.
		String auditType = getAuditType(auditNumber, decisionOptions);
		if (!APPROVE.equals(auditType)) {// 只有审批类型才计算可选人员
			return result;
		}

		getNextNodePartInfo(commandContext, result, currNodeModel,auditType);
		return result;
	}

	private FlowElement getModelByTaskId(CommandContext commandContext) {
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		if (taskEntity == null) {
			return null;
		}
		long procDefId = taskEntity.getProcessDefinitionId();
		long procInstId = taskEntity.getProcessInstanceId();
		String activityId = taskEntity.getTaskDefinitionKey();
		BpmnModel bpmnModel = new GetBpmnModelCmd(Long.valueOf(procDefId), Long.valueOf(procInstId)).execute(commandContext);
		if (bpmnModel == null) {
			return null;
		}
		return bpmnModel.getFlowElement(activityId);
	}

	private void getNextNodePartInfo(CommandContext commandContext, Map<String, Map<String, List<Long>>> result,
			UserTask userTask, String auditType) {
		// The task is looked up again here and in getUseableScope instead of being passed along.
		TaskInfo taskInfo = commandContext.getTaskEntityManager().findById(taskId);
		Map<String, Object> variables = new HashMap<>();
		variables.put(IS_PRE_ASSIGN, true);
		variables.put(AUDIT_TYPE, auditType);
		variables.put(AUDIT_NUMBER, auditNumber);
		List<Map<String, Object>> nextNodeInfos = new GetNextUseableUserTaskNodeCmd(userTask, taskInfo, variables)
				.execute(commandContext);

		if (WfUtils.isEmptyForCollection(nextNodeInfos)) {
			return;
		}

		// 只处理人员为DynamicObjectCollection且下一节点为用户任务的情况
		for (Map<String, Object> nextNodeInfo : nextNodeInfos) {

			Object userObj = nextNodeInfo.get(USERS);
			Object nextNodeObj = nextNodeInfo.get(NEXT_NODE);

			// Entries whose users are not a DynamicObjectCollection, or whose next node is not a
			// UserTask, add nothing.
			if (userObj instanceof DynamicObjectCollection && nextNodeObj instanceof UserTask) {
				DynamicObjectCollection dCollection = (DynamicObjectCollection) userObj;
				UserTask nextNodeModel = (UserTask) nextNodeObj;

				Map<String, List<Long>> usersMap = new HashMap<>();
				List<Long> useableUsers = new ArrayList<>(16);

				getUseableUsers(useableUsers, dCollection);

				usersMap.put(USEABLE_USER, useableUsers);

				getUseableScope(nextNodeModel, commandContext, usersMap);

				// When two entries share a next node id, only the later one is kept.
				result.put(nextNodeModel.getId(), usersMap);
			}
		}

	}

	private void getUseableUsers(List<Long> useableUsers, DynamicObjectCollection dCollection) {
		for (DynamicObject dObject : dCollection) {
			// Each row's id value is cast to Long and unboxed, so a null id throws
			// NullPointerException.
			long userId = (Long) dObject.get("id");
			useableUsers.add(userId);
		}
	}

	/**
	 * Adds scope lists to usersMap only when the next node has manual person range, a range
	 * setting and a non-empty allow list; when the allow list is empty, the black list is not
	 * computed either. Every list is resolved against the current task's business key and
	 * execution variables.
	 */
	private void getUseableScope(UserTask nextNodeModel, CommandContext commandContext,
			Map<String, List<Long>> usersMap) {
		if (nextNodeModel == null) {
			return;
		}
		ParticipatantModel participant = nextNodeModel.getParticipant();
		if (!participant.isPersonrangeformanual()) {
			return;
		}
		ParticipantRangeSettingModel setting = nextNodeModel.getParticipantRangeSetting();
		if (setting == null) {
			return;
		}

		RuntimeService runtimeService = WfUtils.getWfService().getRuntimeService();
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		VariableScope variableScope = task.getExecution();
		
		List<ParticipantModelEntityImpl> participantAllow = setting.getParticipantAllow();
		if (WfUtils.isEmptyForCollection(participantAllow)) {
			return;
		}
		// 计算每一个人员选择器可选范围，不包含指定范围
		String businessKey = task.getBusinessKey();
		List<Long> whiteList = runtimeService.getUserIdsByCalculate(businessKey, variableScope, participantAllow);
		usersMap.put(WHITE_LIST, whiteList);
		
		String nodeType = nextNodeModel.getType();
		
		
		// For this one node type, the allow entries flagged as required are resolved again into a
		// separate list of users who must be included; that list is stored only when at least one
		// entry is flagged.
		if("YunzhijiaTask".equals(nodeType)){
			// 云之家任务指定必加成员
			List<ParticipantModelEntityImpl> participantAllowForRequired = new ArrayList<ParticipantModelEntityImpl>();
			for(ParticipantModelEntityImpl entity : participantAllow){
				Boolean required = entity.getRequired();
				if(null != required && required){
					participantAllowForRequired.add(entity);
				}
			}
			
			if(WfUtils.isNotEmptyForCollection(participantAllowForRequired)){
				List<Long> mustList = runtimeService.getUserIdsByCalculate(businessKey, variableScope, participantAllowForRequired);
				usersMap.put(MUST_LIST, mustList);
			}
		}

		List<ParticipantModelEntityImpl> participantBlackList = setting.getParticipantBlackList();
		if (WfUtils.isNotEmptyForCollection(participantBlackList)) {
			// 黑名单范围
			List<Long> blackList = runtimeService.getUserIdsByCalculate(businessKey, variableScope,
					participantBlackList);
			usersMap.put(BLACK_LIST, blackList);
		}

	}

	/**
	 * Returns the audit type of the first option whose number equals auditNumber. A null
	 * auditNumber never matches, and both no options and no match give the empty string.
	 */
	private String getAuditType(String auditNumber, List<DecisionOption> decisionOptions) {
		if (WfUtils.isEmptyForCollection(decisionOptions)) {
			return StringUtils.getEmpty();
		}
		for (DecisionOption decisionOption : decisionOptions) {
			String number = decisionOption.getNumber();
			if (null != number && number.equals(auditNumber)) {
				return decisionOption.getAuditType();
			}
		}

		return StringUtils.getEmpty();
	}

}
