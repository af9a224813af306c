/*
 * Checks an automatic micro-service task node during design-time validation and adds a system
 * error to the shared errors list for each required item that is missing. validate first runs the
 * base element checks with a copy of the caller's key map marked as a system error. It then checks
 * the service reference and the number of every input parameter. collectValidationDatas adds
 * nothing, so this node takes part only in these direct checks. Each error passes through
 * addValidationError, which builds it from the copied key map.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoService;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.InParameter;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 自动服务类型节点校验器
 *
 */
public class AutoMicroServiceTaskValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);
		// The caller's map is copied before infoType is set. This leaves the map passed in
		// unchanged by that put, while every error built here inherits the system-error type.
		Map<String, Object> keyMap = new HashMap<>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(flowElement, errors, keyMap);
		
		AutoMicroServiceTask element = (AutoMicroServiceTask) flowElement;
		
		String objType = ResManager.loadKDString("微服务配置", "AutoMicroServiceTaskValidator_3", "bos-wf-engine");
		// A missing service gives one error and skips the four field checks. Otherwise app ID,
		// cloud ID, service name and method name are each reported separately when empty, so one
		// service can give up to four errors.
		if (element.getAutoService() == null) {
			addSystemErrorValidation("autoService", errors, keyMap, objType, 
					ResManager.loadKDString("自动微服务配置不能为空", "AutoMicroServiceTaskValidator_4", "bos-wf-engine"));
		} else {
			AutoService service = element.getAutoService();
			if (WfUtils.isEmpty(service.getAppId())) {
				addSystemErrorValidation("appId", errors, keyMap, objType, ResManager.loadKDString("服务应用ID不能为空", "AutoMicroServiceTaskValidator_5", "bos-wf-engine"));
			}
			if (WfUtils.isEmpty(service.getCloudId())) {
				addSystemErrorValidation("cloudId", errors, keyMap, objType, ResManager.loadKDString("服务云ID不能为空", "AutoMicroServiceTaskValidator_6", "bos-wf-engine"));
			}
			if (WfUtils.isEmpty(service.getServiceName())) {
				addSystemErrorValidation("serviceName", errors, keyMap, objType, ResManager.loadKDString("服务名不能为空", "AutoMicroServiceTaskValidator_7", "bos-wf-engine"));
			}
			if (WfUtils.isEmpty(service.getMethodName())) {
				addSystemErrorValidation("methodName", errors, keyMap, objType, ResManager.loadKDString("服务方法名不能为空", "AutoMicroServiceTaskValidator_8", "bos-wf-engine"));
			}
		}
		
		// objType is reassigned so the parameter errors appear under the parameter-configuration
		// heading instead of the service one.
		objType = ResManager.loadKDString("微服务参数配置", "AutoMicroServiceTaskValidator_9", "bos-wf-engine");
		List<InParameter> inParameters = element.getInParams();
		if (inParameters != null && !inParameters.isEmpty()) {
			// Both loops count from zero, but the message shows one-based positions. For example,
			// an empty number at i = 0, j = 1 is reported as group 1, row 2.
			for (int i = 0; i < inParameters.size(); i++) {
				InParameter inParameter = inParameters.get(i);
				List<Parameter> params = inParameter.getParams();
				if (params != null && !params.isEmpty()) {
					for (int j = 0; j < params.size(); j++) {
						Parameter param = params.get(j);
						if (WfUtils.isEmpty(param.getNumber())) {
							addSystemErrorValidation("inParams", errors, keyMap, objType, 
									String.format(ResManager.loadKDString("第%1$s组第%2$s行参数编码不能为空", "AutoMicroServiceTaskValidator_10", "bos-wf-engine"), i + 1, j + 1));
						}
					}
				}
			}
		}
		
	}

	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas,
			Map<String, Object> keyMap) {
	}

	/**
	 * Shortcut that fixes the error type to systemError for every check in this validator.
	 */
	private void addSystemErrorValidation(String property, List<ValidationError> errors, 
			Map<String, Object> keyMap, String objType, String info) {
		addValidationError(property, errors, keyMap, objType, "systemError", info);
	}
	
	private void addValidationError(String property, List<ValidationError> errors, Map<String, Object> keyMap, 
			String objType, String errorType, String info) {
		// Each call starts from a fresh error built from the key map and appends exactly one
		// entry. The list is never cleared, so entries added before this validator ran stay in it.
		ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
		validationError.setProperty(property);
		validationError.setObjType(objType);
		validationError.setInfoType(errorType);
		validationError.setInfo(info);
		errors.add(validationError);
	}
	
}
