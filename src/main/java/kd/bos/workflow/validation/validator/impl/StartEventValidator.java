/*
 * Checks that a start event has no incoming flows and at least one outgoing flow. Only when
 * outgoing flows exist does it go on to check them for duplicates, or for an illegal setup given
 * the event's fork setting. Each problem becomes an error built from a copy of the key map marked
 * systemError. collectValidationDatas gathers nothing for start events.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class StartEventValidator extends BaseElementValidatorImpl{

	@Override
	public void validate(FlowElement flowElement,List<ValidationError> errors, Map<String, Object> keyMapIn) {
		super.buildObjectInfo(flowElement, keyMapIn);

		Map<String,Object> keyMap=new HashMap<String,Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		
		StartEvent startEvent = (StartEvent) flowElement;
		// The incoming and outgoing checks both run, so a start event can get two errors at once.
		if (!startEvent.getIncomingFlows().isEmpty()) {
			ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
			
			String info=ResManager.loadKDString("开始节点不能有进入的连线", "StartEventValidator_0", "bos-wf-engine");
			validationError.setInfo(info);
			errors.add(validationError);
		}
		if (startEvent.getOutgoingFlows().isEmpty()) {
			ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
			String info=ResManager.loadKDString("开始节点后面必须连接其他节点", "StartEventValidator_1", "bos-wf-engine");
			validationError.setInfo(info);
			errors.add(validationError);
		}else{
			// Each returned duplicate message becomes its own error; the fork-based check runs
			// only when there are none.
			List<String> sameSeqInfo = ValidatorUtil.getSameSequneceFlowInfo(startEvent);
			if(null != sameSeqInfo && ! sameSeqInfo.isEmpty()){
				for(String s : sameSeqInfo){
					ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
					validationError.setInfo(s);
					errors.add(validationError);
				}
			}else if(ValidatorUtil.hasIllegalSequenceFlowOrNot(startEvent.getFork(), startEvent.getOutgoingFlows())){
				ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
				String info=ResManager.loadKDString("出口线设置有误", "StartEventValidator_2", "bos-wf-engine");
				validationError.setInfo(info);
				errors.add(validationError);
			}
		}
	}

	/**
	 * Left empty: start events add no data to the later collated validation.
	 */
	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, 
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
	}	
}
