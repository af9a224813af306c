/*
 * Builds the participant range for one node as a ParticipantScope: whether manual person range is
 * on, whether adding any person is allowed, and the allow, required and black lists of user ids.
 * The node comes from the model for the definition and scheme when there is no process instance,
 * and from ParticipantRangeUtil otherwise. User ids are resolved through
 * RuntimeService.getUserIdsByCalculate. The variable scope for that is the task's execution, or,
 * when there is no task, an in-memory execution built from the given bill.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetNodeParticipantCmd implements Command<ParticipantScope> {
	private String businessKey;
	private String currentNodeId;

	/**
	 * The bill is used only when no task execution is available to supply variables.
	 */
	private DynamicObject dynamicObject;
	private Long processDefinitionId;
	private Long processInstanceId;
	private String schemeId;
	private Long taskId;

	public GetNodeParticipantCmd(String schemeId, String businessKey, String currentNodeId, Long processDefinitionId,
			Long processInstanceId, Long taskId, DynamicObject dynamicObject) {
		this.schemeId = schemeId;
		this.businessKey = businessKey;
		this.currentNodeId = currentNodeId;
		this.processDefinitionId = processDefinitionId;
		this.processInstanceId = processInstanceId;
		this.taskId = taskId;
		this.dynamicObject = dynamicObject;
	}

	@Override
	public ParticipantScope execute(CommandContext commandContext) {
		ParticipantScope participantScope = new ParticipantScope();
		UserTask userTask = getUserTask();
		if (userTask == null) {
			// A missing node gives null, not an empty scope.
			return null;
		}
		ParticipatantModel participant = userTask.getParticipant();
		if (participant.isPersonrangeformanual()) {
			participantScope.setIsPersonRangeOpen(Boolean.TRUE);
			ParticipantRangeSettingModel setting = userTask.getParticipantRangeSetting();
			// When range is open but there is no setting, only the open flag is set and the other
			// fields keep their defaults.
			if (setting != null) {
				Boolean allowAddPerson = setting.isAllowanyone();
				participantScope.setIsAllowAddPerson(allowAddPerson);
				RuntimeService runtimeService = WfUtils.getWfService().getRuntimeService();
				VariableScope variableScope = getVariableScope(commandContext);
				List<ParticipantModelEntityImpl> participantAllow = setting.getParticipantAllow();
				if (WfUtils.isNotEmptyForCollection(participantAllow)) {
					participantScope.setPersonScopeHasData(Boolean.TRUE);
					List<Long> whiteList = runtimeService.getUserIdsByCalculate(businessKey, variableScope,
							participantAllow);
					participantScope.setWhiteParticipantList(whiteList);
					
					String nodeType = userTask.getType();
					// For this one node type, allow entries flagged as required are resolved into
					// a must-include list, which is set only when at least one entry is flagged.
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
							participantScope.setMustParticipantList(mustList);
						}
					}
					
				} else {
					participantScope.setPersonScopeHasData(Boolean.FALSE);
				}
				// Unlike the must-include list, the black list is resolved even when there are no
				// allow entries.
				List<ParticipantModelEntityImpl> participantBlackList = setting.getParticipantBlackList();
				if (WfUtils.isNotEmptyForCollection(participantBlackList)) {
					List<Long> blackList = runtimeService.getUserIdsByCalculate(businessKey, variableScope,
							participantBlackList);
					participantScope.setBlackParticipantList(blackList);
				}
			}
		} else {
			participantScope.setIsPersonRangeOpen(Boolean.FALSE);
			participantScope.setPersonScopeHasData(Boolean.FALSE);
		}
		return participantScope;
	}

	/**
	 * Assembles an in-memory execution around the bill to serve as the variable scope; counting is
	 * off and every counter is zero.
	 */
	private PreComputatorExecutionEntityImpl getPreComputatoScope() {
		PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl();
		preExecution.setProcessDefinitionId(processDefinitionId);
		// Without an instance id, the instance, parent and root ids stay unset.
		if (processInstanceId != null) {
			preExecution.setProcessInstanceId(processInstanceId);
			preExecution.setParentId(processInstanceId);
			preExecution.setRootProcessInstanceId(processInstanceId);
		}
		DynamicObjectType type = dynamicObject.getDynamicObjectType();
		// An untyped bill leaves the entity number empty, and that empty value is also what the
		// bill number lookup receives.
		String entityNumber = "";
		if (type != null) {
			entityNumber = dynamicObject.getDynamicObjectType().getName();
		}
		preExecution.setEntityNumber(entityNumber);
		// The business key here comes from the bill's primary key, not from the businessKey field.
		if (dynamicObject.getPkValue() != null) {
			preExecution.setBusinessKey(dynamicObject.getPkValue().toString());
		}
		preExecution.setTransientBill(dynamicObject);
		preExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, dynamicObject));
		preExecution.setCreateDate(WfUtils.now());
		// Creator and start user are both the current request's user.
		preExecution.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		preExecution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));

		preExecution.setCountEnabled(false);
		preExecution.setEventSubscriptionCount(0);
		preExecution.setTaskCount(0);
		preExecution.setJobCount(0);
		preExecution.setTimerJobCount(0);
		preExecution.setSuspendedJobCount(0);
		preExecution.setDeadLetterJobCount(0);
		preExecution.setVariableCount(0);
		preExecution.setIdentityLinkCount(0);
		return preExecution;
	}

	/**
	 * Uses the real execution of the task when taskId is given and the task is found; otherwise
	 * falls back to the built execution.
	 */
	private VariableScope getVariableScope(CommandContext commandContext) {
		if (taskId != null) {
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (task != null) {
				return task.getExecution();
			}
		}
		return getPreComputatoScope();
	}

	private UserTask getUserTask() {
		UserTask userElement = null;
		if (processInstanceId == null) {
			Long schema = null;
			// When schemeId is given it must be a numeric string, since Long.valueOf throws
			// NumberFormatException otherwise; null means no scheme.
			if (schemeId != null) {
				schema = Long.valueOf(schemeId);
			}
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schema, processInstanceId);
			FlowElement flowElement = bpmnModel.getFlowElement(currentNodeId);
			// The cast throws ClassCastException if the node id names an element that is not a
			// user task.
			userElement = (UserTask) flowElement;
		} else {
			userElement = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, currentNodeId,
					null);
		}
		return userElement;
	}
}
