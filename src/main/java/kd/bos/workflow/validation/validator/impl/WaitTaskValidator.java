/*
 * Validates a wait task. validate only runs the parent's base checks as system errors, while
 * collectValidationDatas gathers data for later checks: a bill entry when the task's entity number
 * resolves, a warning when an audit-flow process uses a different bill from the process bill,
 * timing condition-rule data, and data for entering and leaving messages. One copied key map is
 * reused, with objType and info overwritten before each stage, so stage order decides which labels
 * each entry carries.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class WaitTaskValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);

		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");

		// keyMap carries infoType systemError, so base-info problems are reported as system
		// errors.
		super.validateBaseInfo(flowElement, errors, keyMap);
	}

	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		WaitTask waitTask = (WaitTask) flowElement;
		String entityId = waitTask.getEntityId();
		// An empty result skips the bill entry below, but the number is still compared in the
		// mismatch check.
		String entityNumber = MetadataDao.getEntityNumberById(entityId);
		String objType = ResManager.loadKDString("节点信息", "WaitTaskValidator_0", "bos-wf-engine");
		if (StringUtils.isNotEmpty(entityNumber)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = String.format(ResManager.loadKDString("单据(%1$s)", "WaitTaskValidator_100",
					"bos-wf-engine"), waitTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
		}

		//待办任务不跟流程单据一致
		BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
		String entraBill = (String) keyMap.get("entityNumber");
		// Only for audit-flow processes: process bill A with task entity B warns, and a task whose
		// entity number did not resolve also differs from a non-empty process bill, so it warns
		// too.
		if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType()) && WfUtils.isNotEmpty(entraBill)
				&& !entraBill.equals(entityNumber)) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = String.format(ResManager.loadKDString("单据(%1$s)与流程单据不一致", "WaitTaskValidator_102",
					"bos-wf-engine"), waitTask.getEntityName());
			validationInfo.setInfo(info);
			validationInfo.setObjType(objType);
			validationInfo.setInfoType("warning");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}

		// Computed once and shared by the timing rule and both message collections.
		String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, waitTask.getId(), false);
		TimingModel timingModel = waitTask.getTimingModel();
		// A missing timing model or a missing condition skips the rule collection.
		if (null != timingModel && null != timingModel.getCondition()) {
			ConditionalRuleEntity condRule = timingModel.getCondition();
			keyMap.put("objType", ResManager.loadKDString("节点信息", "WaitTaskValidator_0", "bos-wf-engine"));
			keyMap.put("info", ResManager.loadKDString("定时设置 条件规则 ", "WaitTaskValidator_3", "bos-wf-engine"));
			keyMap.put("ruleType", condRule.getType());
			ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(), validationDatas, keyMap, bizEntityNumber);
		}

		List<MessageSendModel> inMsg = waitTask.getInMsg();
		// Replaces the timing-stage objType and info; ruleType from that stage stays in keyMap.
		keyMap.put("objType", ResManager.loadKDString("消息通知", "WaitTaskValidator_4", "bos-wf-engine"));
		keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "WaitTaskValidator_5", "bos-wf-engine"));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);

		List<MessageSendModel> outMsg = waitTask.getOutMsg();
		// objType stays as set above; only info changes for leaving messages.
		keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "WaitTaskValidator_6", "bos-wf-engine"));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);
	}
}
