/*
 * Validates bill task nodes, reusing UserTaskValidator's participant, base-flow and collection
 * logic. validate first runs the inherited checks on a copy of the keyMap, typed "systemError". It
 * then reports an empty target bill, source bill or PC processing page as plain errors, and
 * delegates an enabled call-activity configuration to CallActivityValidator.
 * collectValidationDatas turns each non-empty bill reference into "bill" data. It then runs the
 * inherited collectors with the entry bill condition and ends with the call-activity data.
 */
package kd.bos.workflow.validation.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据节点校验器
 * 
 */
public class BillTaskValidator extends UserTaskValidator {
	
	@Override
	public void validate(FlowElement element, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// Writes objName, infoType and activityId into the caller's map itself.
		super.buildObjectInfo(element, keyMapIn);
		// The copy keeps the "systemError" override, and the "property" values set by later
		// checks, from leaking back to the caller.
		Map<String,Object> keyMap = new HashMap<String,Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateCalculateParticipant(element, errors, keyMap);
		super.validateBaseInfo(element, errors, keyMap);
		
		BillTask userTask = (BillTask)element;
		// One object type labels all three required-field errors.
		String objType = WFMultiLangConstants.getBasicInfo();
		if(WfUtils.isEmpty(userTask.getEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("目标单据不能为空", "BillTaskValidator_1", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			// Overrides the map's "systemError", because a missing required field is reported as
			// an ordinary error.
			validationError.setInfoType("error");
			errors.add(validationError);
		}
		
		if(WfUtils.isEmpty(userTask.getSourceEntityNumber())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("来源单据不能为空", "BillTaskValidator_2", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("error");
			errors.add(validationError);
		}
		
		if(WfUtils.isEmpty(userTask.getProcessingPage())) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "BillTaskValidator_5", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("error");
			errors.add(validationError);
		}
		
		BillTaskCallActivity billTaskCallActivity = userTask.getBillTaskCallActivity();
		// Only an enabled configuration is validated; null or disabled ones are skipped.
		if (billTaskCallActivity!=null && billTaskCallActivity.isEnableCallActivity()) {
			CallActivityValidator callActivityValidator = new CallActivityValidator();
			callActivityValidator.validateCallActivity(errors, keyMap, billTaskCallActivity);
		}
	}
	
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process,FlowElement element, List<ValidationData> dataList, Map<String, Object> keyMap) {
		BillTask billTask = (BillTask)element;
		
		String objType = WFMultiLangConstants.getBasicInfo();
		
		String entityNumber = billTask.getEntityNumber();
		if(WfUtils.isNotEmpty(entityNumber)) {
			String info = ResManager.loadKDString("目标单据 ", "BillTaskValidator_6", "bos-wf-engine", new Object[0]);
			collectBillData(dataList, keyMap, objType, entityNumber, info);
		}
		
		String srcEntityNumber = billTask.getSourceEntityNumber();
		if(WfUtils.isNotEmpty(srcEntityNumber)) {
			String info = ResManager.loadKDString("来源单据 ", "BillTaskValidator_7", "bos-wf-engine", new Object[0]);
			collectBillData(dataList, keyMap, objType, srcEntityNumber, info);
		}
		
		String processingPage = billTask.getProcessingPage();
		if(WfUtils.isNotEmpty(processingPage)) {
			String info = ResManager.loadKDString("PC端审批处理页面 ", "BillTaskValidator_8", "bos-wf-engine", new Object[0]);
			collectBillData(dataList, keyMap, objType, processingPage, info);
		}
		
		// Computed once and shared by every inherited collector below, so they all use the same
		// entry bill condition.
		String condition = ConditionalRuleHelper.getEntryBillNumber(process, billTask.getId(),false);
		
		collectParticipatantInfo(process,dataList, keyMap, billTask, condition);
		
		collectMsgInfo(process,dataList, keyMap, billTask, condition);
		
		collectPluginInfo(dataList, keyMap, billTask);
		
		collectSkipRuleInfo(process,dataList,keyMap,billTask,condition);
		
		collectCirculateInfo(process,dataList,keyMap,billTask,condition);
		
		collectBillTaskCallActivity(process, dataList, keyMap, billTask, condition);
		
	}

	
	private void collectBillTaskCallActivity(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> dataList,
			Map<String, Object> keyMap, BillTask billTask, String condition) {
		BillTaskCallActivity billTaskCallActivity = billTask.getBillTaskCallActivity();
		if (billTaskCallActivity == null || billTaskCallActivity.isEnableCallActivity()) {
			return;
		}
		// Builds a warning with an empty message, keyed by the target bill's number and name.
		ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
		info.setInfoType("warning");
		info.setObjType(ResManager.loadKDString("子流程配置", "BillTaskValidator_9", "bos-wf-engine", new Object[0]));
		info.setInfo("");
		dataList.add(ValidatorUtil.getValidationBillCallActivity(ValidationDataTypeConstant.BILLCALLACTIVITY, billTask.getEntityNumber(),
				billTask.getEntityName(), info));
	}
	
	 private void collectBillSummaryData(List<ValidationData> dataList, Map<String, Object> keyMap,String objType,String billSummary, String infoEnd) {
        ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
        info.setInfo(infoEnd);
        info.setObjType(objType);

        billSummary = String.format("%s%s", billSummary,"$");
        dataList.add(ValidatorUtil.getValidationDataByBillSummary(ValidationDataTypeConstant.BIllSUMMARY,billSummary, info));
    }
	
	
	/**
	 * The infoEnd labels end with a trailing space, presumably so the text appended later reads
	 * apart from them.
	 */
	private void collectBillData(List<ValidationData> dataList, Map<String, Object> keyMap,String objType,String entityNumber, String infoEnd) {
		ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
	    info.setInfo(infoEnd);
	    info.setObjType(objType);
	    dataList.add(ValidatorUtil.getValidationDataByBill("bill",entityNumber, info));
	}
}
