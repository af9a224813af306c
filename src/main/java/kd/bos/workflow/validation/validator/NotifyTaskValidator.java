/*
 * Validates message nodes. It records the element's identity in the caller's map, then copies that
 * map with "systemError" and runs the shared flow checks. Each inbound message's receivers are
 * then checked for oversize participant values. collectValidationDatas adds nothing.
 */
package kd.bos.workflow.validation.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;

/**
 * 消息节点校验器
 * 
 */
public class NotifyTaskValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement element, List<ValidationError> errors,Map<String,Object> keyMapIn) {
		
		super.buildObjectInfo(element, keyMapIn);
		Map<String,Object> keyMap = new HashMap<String,Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		super.validateBaseInfo(element, errors, keyMap);
		
		NotifyTask notifyTask = (NotifyTask)element;
		List<MessageSendModel> msgs = notifyTask.getInMsg();
		// Null or empty message lists skip the receiver checks.
		if(msgs != null && !msgs.isEmpty()) {
			// Set only on the copy, so the caller's map never gains "property".
			keyMap.put("property", "receiver");// 标记错误信息属于消息接收人位置
			for(MessageSendModel msg:msgs) {
				super.validateParticipantValue(msg.getReceiver(), errors, keyMap);
			}
		}
		
	}
	
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process,FlowElement element,
			List<ValidationData> dataList, Map<String, Object> keyMap) {
		
		
	}
	
}
