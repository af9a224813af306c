/*
 * Removes the after-add-sign ("addsignafter") dynamic content at one node of a process instance,
 * on an administrator's request. execute runs three steps in order: validateBeforeDelete,
 * saveOperationLog, then DynProcessProcessorHelper.clearDynProcess, whose string result is
 * returned. Validation checks that the historic instance exists and that the node is in its
 * process definition. It also needs at least one matching dynamic resource row, and no add-sign
 * user task found in those rows may have a historic activity instance yet. Each failed check
 * throws WFException, so no log is written and nothing is cleared.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

/**
 * 管理员删除后加签内容
 */
public class TaskAddSignClearByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Process instance whose dynamic content is cleared; also used to load its model and
	 * multilingual names for the log.
	 */
	private Long procInstId;
	
	/**
	 * Node id in the instance's process definition to which the after-add-sign content is
	 * attached.
	 */
	private String activityId;
	
	public TaskAddSignClearByAdminCmd(Long procInstId, String activityId) {
		this.procInstId = procInstId;
		this.activityId = activityId;
	}
	
	/**
	 * Validation must come first: it throws before the log is recorded, so a rejected request
	 * leaves no log entry and clears nothing.
	 */
	@Override
	public String execute(CommandContext commandContext) {
		// 1、删除动态流程前的校验
		validateBeforeDelete(commandContext);
		// 2、保存操作日志
		saveOperationLog(commandContext);
		// 3、清理动态流程
		return DynProcessProcessorHelper.clearDynProcess(procInstId, activityId, "addsignafter");
	}
	
	/**
	 * 删除动态流程前的流程校验<br>
	 * 1、流程实例id有效性校验<br>
	 * 2、当前节点id有效性校验<br>
	 */
	private void validateBeforeDelete(CommandContext commandContext) {
		// 1、流程实例id有效性校验
		HistoricProcessInstanceEntity hiProInstEntity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(procInstId);
		// A null result means no historic process instance has this id.
		if (hiProInstEntity == null) {
			throw new WFException(String.format(
					ResManager.loadKDString("流程实例“%s”不存在，请检查参数是否正确。",
							"TaskAddSignClearByAdminCmd_0", "bos-wf-engine"),
					procInstId));
		}
		// 2、当前节点id有效性校验
		kd.bos.workflow.bpmn.model.Process bpmnModel = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
		// The node is looked up in the process resolved from the instance, so an id that only
		// exists in dynamic content fails here.
		FlowElement element = bpmnModel.getFlowElement(activityId);
		if (element == null) {
			throw new WFException(
					String.format(ResManager.loadKDString("节点ID“%s”不存在，请检查参数是否正确。",
							"TaskAddSignClearByAdminCmd_1", "bos-wf-engine"),
							activityId));
		}
		//校验①是否有动态流程②是否还有节点存在
		//先判断是否有动态流程
		// 查询动态流程资源表数据
		QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
		QFilter qActityId = new QFilter("activityid", "=", activityId);
		// Only resource rows whose activityinstanceid equals 0 are matched.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", Integer.valueOf(0));
		QFilter qType = new QFilter("type", "=", "addsignafter");
		QFilter[] qFilters = {qActInstId, qActityId, qType, qInstanceId};
		List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		// A null or empty result is rejected with the plain message "noresource" rather than a
		// localized text.
		if(dynamicResourceEntities == null || dynamicResourceEntities.isEmpty()) {
			throw new WFException("noresource");
		}
		//判断是否还有节点存在
		List<String> activities = new ArrayList<String>();
		// Collects the distinct ids of user tasks flagged as add-sign across all matched
		// resources; rows with null content or no flow elements add nothing. Example: one resource
		// holding tasks A and B and another holding A gives [A, B].
		for(DynamicResourceEntity dynamicResourceEntity : dynamicResourceEntities) {
			ILocaleString content = dynamicResourceEntity.getContent();
			if(content != null && content.getLocaleValue() != null) {
				BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content.getLocaleValue());
				List<FlowElement> flowElementList = dynBpmnModel.getMainProcess().getFlowElementList();
				if(CollectionUtil.isEmpty(flowElementList)) {
					continue;
				}
				for(FlowElement flowElement : flowElementList) {
					if(flowElement instanceof UserTask) {
						UserTask userTask = (UserTask)flowElement;
						if(userTask.isAddSign()) {
							if(!activities.contains(userTask.getId())) {
								activities.add(userTask.getId());
							}
						}
					}
				}
			}
		}
		QFilter qActivities = new QFilter("activityid", "in", activities);
		// True when any historic activity instance of this process instance has one of the
		// collected ids, meaning an added node has already been reached.
		boolean exist = commandContext.getHistoricActivityInstanceEntityManager().exist(new QFilter[] { qActivities, qInstanceId });
		if(exist) {
			throw new WFException(ResManager.loadKDString(
	                "加签后有任务流转，不能删除后加签的内容",
	                "TaskAddSignClearByAdminCmd_3", "bos-wf-engine"));
		}
	}
	
	/**
	 * 保存操作日志
	 */
	private void saveOperationLog(CommandContext commandContext) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		// Time comes from the engine's clock, not the system clock.
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setType(OperationLogEntityConstants.TYPE_ADDSIGNCLEAR);
		// The current request user is recorded as owner of the log entry.
		Long userId = RequestContext.get().getCurrUserId();
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		//通过流程实例id获取BpmnModel以获取多语言的节点名称
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstId);
		// The node name is read from the instance's multilingual data under the key "<node
		// id>.name", with the element's own name as the fallback value.
		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId()+".name", flowElement.getName());
		operationLog.setActivityName(nodeName);
		operationLog.setActivityId(activityId);
		operationLog.setProcInstId(procInstId);
		operationLog.setNote(WfUtils.getPromptWordLocaleString("管理员清除后加签", "TaskAddSignClearByAdminCmd_2", "bos-wf-engine"));

		// The log is recorded in the same command context before the dynamic process is cleared.
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
	
	
}
