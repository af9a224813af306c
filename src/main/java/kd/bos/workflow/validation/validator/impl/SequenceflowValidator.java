/*
 * Checks a sequence flow in two passes. validate adds systemError entries to the error list when
 * the source or target reference is empty, or when a cross-bill push relationship lacks its
 * conversion settings. collectValidationDatas gathers condition-rule data for later checks and
 * flags a flow whose ends are missing or point at the process itself. Both passes first let the
 * base class fill object info into the incoming key map, then work on a copy of it. addErrorInfo
 * turns that copy plus one message into one error.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class SequenceflowValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// Copied so that setting infoType here does not alter the caller's map.
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		SequenceFlow flow = (SequenceFlow) flowElement;
		// The source and target checks are independent, so a flow missing both ends yields two
		// errors.
		if (WfUtils.isEmpty(flow.getSourceRef())) {
			String info = ResManager.loadKDString("必须有源节点", "SequenceflowValidator_0", "bos-wf-engine");
			this.addErrorInfo(errors, keyMap, info);
		}

		if (WfUtils.isEmpty(flow.getTargetRef())) {
			String info = ResManager.loadKDString("必须有目标节点", "SequenceflowValidator_1", "bos-wf-engine");
			this.addErrorInfo(errors, keyMap, info);
		}
		//两个跨单据下推参数判断
		BillRelationshipModel billConversionInfo = flow.getBillRelationshipModel();
		// Only the push-to-target-bills relation type is checked; a null model or any other
		// relation type skips all four conversion checks.
		if (billConversionInfo != null && BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(billConversionInfo.getRelationType())) {
			String  conversionMode = billConversionInfo.getConversionMode();
			// An empty mode gives one error and skips the auto-only checks, and a mode other than
			// "auto" skips them too; type and time below are checked whatever the mode.
			if (WfUtils.isEmpty(conversionMode)) {
				String info = ResManager.loadKDString("转换方式不能为空", "SequenceflowValidator_5", "bos-wf-engine");
				this.addErrorInfo(errors, keyMap, info);
			} else if ("auto".equals(billConversionInfo.getConversionMode())) {
				if (WfUtils.isEmpty(billConversionInfo.getConversionMethod())) {
					String info = ResManager.loadKDString("转换规则不能为空", "SequenceflowValidator_6", "bos-wf-engine");
					this.addErrorInfo(errors, keyMap, info);
				}
				if (WfUtils.isEmpty(billConversionInfo.getAfteroperation())){
					String info = ResManager.loadKDString("下推后执行目标单的操作不能为空", "SequenceflowValidator_7", "bos-wf-engine");
					this.addErrorInfo(errors, keyMap, info);
				}
			}
			if (WfUtils.isEmpty(billConversionInfo.getConversionType())) {
				String info = ResManager.loadKDString("转换类型不能为空", "SequenceflowValidator_8", "bos-wf-engine");
				this.addErrorInfo(errors, keyMap, info);
			}
			if (WfUtils.isEmpty(billConversionInfo.getConversionTime())) {
				String info = ResManager.loadKDString("转换时机不能为空", "SequenceflowValidator_9", "bos-wf-engine");
				this.addErrorInfo(errors, keyMap, info);
			}
		}
	}

	/**
	 * Builds a fresh error from keyMap for each message, so every call appends one separate entry
	 * to errors.
	 */
	public void addErrorInfo(List<ValidationError> errors, Map<String, Object> keyMap, String info){
		ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
		validationError.setInfo(info);
		errors.add(validationError);
	}

	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);

		// Unlike validate, no infoType is set on the copy; the invalid-line entry below sets its
		// own.
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		SequenceFlow flow = (SequenceFlow) flowElement;
		ConditionalRuleEntity conditionalRule = flow.getConditionalRule();
		// With no conditional rule, no rule data are collected and only the invalid-line check
		// runs.
		if (conditionalRule != null) {

			List<ConditionalEntity> rules = conditionalRule.getEntryentity();
			keyMap.put("objType", ResManager.loadKDString("基本信息", "SequenceflowValidator_2", "bos-wf-engine"));
			keyMap.put("info", ResManager.loadKDString("条件规则 ", "SequenceflowValidator_3", "bos-wf-engine"));
			keyMap.put("ruleType", conditionalRule.getType());

			// The entry bill number resolved from the process and this flow's id is handed to the
			// rule collector along with the rule entries.
			String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, flow.getId(), false);
			ValidatorUtil.collectValidationDatasFromConditionRules(process, rules, validationDatas, keyMap, bizEntityNumber);
			// The rule's expression goes separately to the after-audit check, with the same keyMap
			// whose objType, info and ruleType were set above.
			ValidatorUtil.validateAfterAuditFromConditionRules(process,conditionalRule.getExpression(), validationDatas, keyMap);
		}

		// A flow is invalid if either resolved element is null or if either reference equals the
		// process number, e.g. a sourceRef equal to the process's own number.
		String procNum = process.getNumber();
		if ((null == flow.getSourceFlowElement() || null == flow.getTargetFlowElement())//
				|| procNum.equals(flow.getSourceRef())//
				|| procNum.equals(flow.getTargetRef())) {

			// Built from keyMap, which still carries the condition-rule objType when a rule
			// existed; info and infoType are overwritten next, objType is not.
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ResManager.loadKDString("无效的线，需要修复流程", "SequenceflowValidator_4", "bos-wf-engine");
			validationInfo.setInfo(info);
			validationInfo.setInfoType("systemError");
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule",
					validationInfo));
		}
	}
}
