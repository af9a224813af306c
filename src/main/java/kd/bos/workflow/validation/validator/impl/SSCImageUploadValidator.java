/*
 * Validates an image-upload user task of a workflow model. After the shared base-info checks, it
 * reports an error when the task has no bill or when its bill differs from the process bill held
 * in the key map. It adds no deferred validation data.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class SSCImageUploadValidator extends BaseElementValidatorImpl {
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors,
			Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(flowElement, errors, keyMap);
		// The cast requires the element to be a UserTask; any other element type throws
		// ClassCastException.
		UserTask task = (UserTask) flowElement;
		String category = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine",
				new Object[0]);
		String entityNumber = task.getEntityNumber();
		if (WfUtils.isEmpty(entityNumber)) {
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(category);
			errors.add(validationError);
		} else if (!entityNumber.equals((String) keyMap.get("entityNumber"))) {
			String info = String.format(ResManager.loadKDString("单据(%s)与流程单据不一致",
					"SSCImageUploadValidator_1", "bos-wf-engine", new Object[0]),
					task.getEntityName());
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			validationError.setInfo(info);
			validationError.setObjType(category);
			errors.add(validationError);
		}
	}

	/**
	 * Adds nothing to validationDatas; all checks for this node happen in validate.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
	}
}
