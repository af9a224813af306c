/*
 * Resolves participant user ids for the node named by selectTaskNum. For a running instance with a
 * task, it first reads the process instance variable dynParticipant, a JSON list of entries
 * holding a nodeId and comma-separated userIds. It returns as soon as it finds the entry for the
 * node. Otherwise it finds the node's UserTask and computes the ids from the node's configured
 * participants against the business object. Before an instance exists, the task comes from the
 * definition's scheme-resolved model using the business data passed in as JSON; for a running
 * instance it comes from the instance.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;

public class GetParticipantByInstanceFirstCmd implements Command<List<Long>> {
	private String taskId;
	private String selectTaskNum;
	private  String businessKey;
	private  String formNum;
	private Long processDefinitionId;
	private Long processInstanceId;
	private String dataEntity;

	public GetParticipantByInstanceFirstCmd(String taskId, String selectTaskNum,
											String businessKey, String formNum, Long processDefinitionId, Long processInstanceId, String dataEntity) {
		this.taskId=taskId;
		this.selectTaskNum= selectTaskNum;
		this.businessKey= businessKey;
		this.formNum=formNum;
		this.processDefinitionId=processDefinitionId;
		this.processInstanceId=processInstanceId;
		this.dataEntity=dataEntity;

	}

	@Override
	public List<Long> execute(CommandContext commandContext) {
		List<Long> participantInfo = new ArrayList<>();
		// Both ids are needed to read the variable, and taskId must parse as a long.
		if (this.processInstanceId!=null && this.taskId!=null){
			TaskEntity taskEntity = commandContext.getTaskEntityManager()
					.findById(Long.valueOf(this.taskId));
			//根据流程变量获取参与者范围配置信息
			final String executionVariable = (String) taskEntity.getExecution().getProcessInstance()
					.getVariable("dynParticipant");
			if (WfUtils.isNotEmpty(executionVariable)) {
				List<Map<String, Object>> instanceParticipantList = SerializationUtils.fromJsonStringToList(executionVariable, Map.class);
				for (Map<String, Object> instanceParticipant : instanceParticipantList) {
					String nodeId = (String) instanceParticipant.get("nodeId");
					// The first entry for the node wins. An entry with an empty userIds still
					// returns here, giving an empty list without the computed fallback; a null
					// userIds fails at split.
					if (this.selectTaskNum.equals(nodeId)) {
						String userInfo = (String) instanceParticipant.get("userIds");
						String[] userArray = userInfo.split(",");
						List<String> participantList = Arrays.asList(userArray);
						participantInfo = changeListType(participantList);
						//第一次根据流程变量判断 有就返回
						return participantInfo;
					}
				}
			}
		}

		if (participantInfo.size()==0){
			DynamicObject dynamicObject = null;
			UserTask userElement=null;
			// Without an instance, the business object is rebuilt from the dataEntity JSON for
			// form formNum. It then serves as the variable scope for picking the model of the
			// definition.
			if (this.processInstanceId==null){//发起
				dynamicObject=DynamicObjectJsonSerializer.parseDynamicObjectJson(this.dataEntity,this.formNum);
				RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
				VariableScope variableScope = new BusinessModelVariableScope(dynamicObject);
				BpmnModel bpmnModel = repositoryService.getBpmnModelForScheme(this.processDefinitionId, variableScope);
				final FlowElement flowElement = bpmnModel.getFlowElement(this.selectTaskNum);
				// The cast requires the element to be a user task or null; a null element leaves
				// the result empty.
				userElement=((UserTask) flowElement);

			}else{//非发起
				// With an instance, the business object is loaded from storage by businessKey and
				// formNum.
				dynamicObject= BusinessDataServiceHelper.loadSingle(this.businessKey,this.formNum);
					userElement= ParticipantRangeUtil.getFlowElement(this.processDefinitionId,
							this.processInstanceId, this.selectTaskNum, null);
			}
			// The body runs at most once because of the break, so this acts as a null check on the
			// user task.
			while (userElement != null) {
				final ParticipatantModel participatantModel = userElement.getParticipant();
				final List<ParticipantModelEntityImpl> defaultParticipantList = participatantModel.getParticipant();
				BusinessModelVariableScope businessModelVariableScope = new BusinessModelVariableScope(dynamicObject);
				GetUserIdsByCalculateCmd getUserIdsByCalculateCmd=new GetUserIdsByCalculateCmd(this.businessKey,businessModelVariableScope,defaultParticipantList);
				participantInfo = getUserIdsByCalculateCmd.execute(commandContext);
				break;
			}
		}
		return participantInfo;
	}

	//转换成long类型
	public List<Long> changeListType(List<String> participantList) {
		List<Long> participantInfo = new ArrayList<>(participantList.size());
		for (String participant : participantList) {
			if (WfUtils.isNotEmpty(participant)) {
				participantInfo.add(Long.valueOf(participant));
			}
		}
		return participantInfo;
	}
}
