/*
 * Abstract base for per-element validators. Subclasses implement validate, which checks an
 * element's own settings and appends ValidationError entries, and collectValidationDatas, which
 * gathers ValidationData to be checked later against rule sets. Subclasses call buildObjectInfo
 * first, because it fills keyMap with the element's display name, "infoType" and "activityId".
 * That keyMap is then passed to ValidatorUtil when building each error. validateBaseInfo checks a
 * node's sequence flows, and validateParticipantValue reports participant values that are too
 * long.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
* 节点校验器基类。
* 定义两种接口：按照元素属性信息进行校验；收集需要按SQL规则校验的数据。
* 
*/
public abstract class BaseElementValidatorImpl extends ValidatorImpl {
	
	public abstract void validate(FlowElement element,List<ValidationError> errors,Map<String,Object> keyMap) ;
	
	public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process,FlowElement element,List<ValidationData> dataList,Map<String,Object> keyMap);

	/**
	 * Writes into the caller's keyMap, not a copy. Every later error built from that map carries
	 * these entries.
	 */
	public void buildObjectInfo(FlowElement element,Map<String,Object> keyMap){
		/*按节点类型构造错误信息中用于定位元素的名称*/
		String type = element.getType();
		// Unlisted types leave any existing "objName" unchanged, so it keeps whatever the map held
		// before.
		switch (type) {
		case "StartSignalEvent": 
			keyMap.put("objName", ResManager.loadKDString("开始节点", "BaseElementValidatorImpl_0", "bos-wf-engine", new Object[0]));
			break;
		case "EndNoneEvent":
			keyMap.put("objName", ResManager.loadKDString("结束节点", "BaseElementValidatorImpl_10", "bos-wf-engine", new Object[0]));
			break;

		case "UserTask":
			// Each cast relies on the type string matching the element's class; a mismatch throws
			// ClassCastException.
			UserTask userTask = (UserTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("人工节点(%s)", "BaseElementValidatorImpl_17", "bos-wf-engine", new Object[0]), userTask.getName()));
			break;
		case "AutoTask":
			AutoTask autoTask = (AutoTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("自动节点(%s)", "BaseElementValidatorImpl_18", "bos-wf-engine", new Object[0]), autoTask.getName()));
			break;
		case "WaitTask":
			WaitTask waitTask = (WaitTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("等待节点(%s)", "BaseElementValidatorImpl_19", "bos-wf-engine", new Object[0]), waitTask.getName()));
			break;
		case "AuditTask":
			AuditTask auditTask = (AuditTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("审批节点(%s)", "BaseElementValidatorImpl_20", "bos-wf-engine", new Object[0]), auditTask.getName()));
			break;
		case "YunzhijiaTask":
			// "YunzhijiaTask" and "SSCApprove" are both cast to AuditTask and differ only in their
			// label.
			AuditTask yunzhijiaTask = (AuditTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("会审节点(%s)", "BaseElementValidatorImpl_21", "bos-wf-engine", new Object[0]), yunzhijiaTask.getName()));
			break;
		case "SSCApprove":
			AuditTask sscApproveTask = (AuditTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("共享节点(%s)", "BaseElementValidatorImpl_22", "bos-wf-engine", new Object[0]), sscApproveTask.getName()));
			break;
		// Both image-upload type strings share one label and are cast to UserTask.
		case "SSCImageUpload":
		case "SSCImageUploadNew":
			UserTask uploadTask = (UserTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("影像节点(%s)", "BaseElementValidatorImpl_23", "bos-wf-engine", new Object[0]), uploadTask.getName()));
			break; 
		case "BoundaryErrorEvent":
			BoundaryEvent boundary = (BoundaryEvent)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("边界节点(%s)", "BaseElementValidatorImpl_24", "bos-wf-engine", new Object[0]), boundary.getName()));
			break;
		case "CallActivity":
			CallActivity callActivity = (CallActivity)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("子流程(%s)", "BaseElementValidatorImpl_25", "bos-wf-engine", new Object[0]), callActivity.getName()));
			break;
		case "RPATask":
			// Reads the name from FlowElement with no cast; the format uses the positional %1$s.
			keyMap.put("objName", String.format(ResManager.loadKDString("RPA节点(%1$s)", "BaseElementValidatorImpl_16", "bos-wf-engine", new Object[0]), element.getName()));
			break;
		case "BillTask":
			BillTask billTask = (BillTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("单据节点(%s)", "BaseElementValidatorImpl_26", "bos-wf-engine", new Object[0]), billTask.getName()));
			break;
		case "SequenceFlow":
			SequenceFlow flow = (SequenceFlow) element;
			// Sequence flows are labelled by their number rather than their name.
			keyMap.put("objName", String.format(ResManager.loadKDString("线(%s)", "BaseElementValidatorImpl_27", "bos-wf-engine", new Object[0]), flow.getNumber()));
			break;
		
			
		case "AutoMicroServiceTask":
			keyMap.put("objName", String.format(ResManager.loadKDString("自动微服务节点(%1$s)", "BaseElementValidatorImpl_28", "bos-wf-engine", new Object[0]),element.getName()));
			break;
			
		case "NotifyTask":
			NotifyTask notifyTask = (NotifyTask)element;
			keyMap.put("objName", String.format(ResManager.loadKDString("消息节点(%s)","BaseElementValidatorImpl_29",  "bos-wf-engine", new Object[0]), notifyTask.getName()));
			break;
		default:
			break;
		}
		// Always overwritten to "error" here. Callers that need another level copy the map and
		// override it afterwards.
		keyMap.put("infoType", "error");
		keyMap.put("activityId", element.getId());
	}
	
	/**
	 * 模型基本信息的校验
	 * 1. 入口线个数不能为空；
	 * 2. 出口线个数不能为空；补偿边界事件引出的节点除外
	 * 3. 多条出口线指向同一节点时逐条报错；
	 * 4. 出口线设置不合法时报错。
	 * @param element
	 * @param errors
	 * @param keyMap
	 */
	public void validateBaseInfo(FlowElement element,List<ValidationError> errors,Map<String,Object> keyMap){
		// The caller must pass a FlowNode; other elements throw ClassCastException.
		FlowNode activity = (FlowNode)element;
		// A node with no incoming flow gets only this error; its outgoing flows are not checked at
		// all.
		if(activity.getIncomingFlows().isEmpty()){
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("必须有入口线", "BaseElementValidatorImpl_12", "bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			errors.add(validationError);
		}else {
			if(activity.getOutgoingFlows().isEmpty()){
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				// Only the first incoming flow is examined. A node with no outgoing flow is
				// accepted when that flow comes from a compensate boundary event.
				FlowElement sourceEle = activity.getIncomingFlows().get(0).getSourceFlowElement();
				if(!(sourceEle instanceof BoundaryEvent && 
						"BoundaryCompensateEvent".equals(((BoundaryEvent)sourceEle).getType()))){
					String info = ResManager.loadKDString("必须有出口线","BaseElementValidatorImpl_13", "bos-wf-engine", new Object[0]);
					validationError.setInfo(info);
					errors.add(validationError);
				}
			}else{ //不为空
				/*如果存在多条线指向同一节点，则指出错误*/
				List<String> sameSeqInfo = ValidatorUtil.getSameSequneceFlowInfo(activity);
				// Each duplicate-target message becomes its own error, so three flows to one node
				// may yield several entries.
				if(null != sameSeqInfo && !sameSeqInfo.isEmpty()){
					for(String s : sameSeqInfo){
						ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
						validationError.setInfo(s);
						errors.add(validationError);
					}
				}else if( ValidatorUtil.hasIllegalSequenceFlowOrNot(activity.getFork(), activity.getOutgoingFlows())){
					ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
					String info = ResManager.loadKDString("出口线设置有误","BaseElementValidatorImpl_14", "bos-wf-engine", new Object[0]);
					validationError.setInfo(info);
					errors.add(validationError);
				}				
			}
		}
	}
	
	/**
	 * 验证参与人的长度是否在可限制范围内
	 * 
	 * @param participantModels 参与人数据
	 * @param errors 校验错误信息集合
	 * @param keyMap 信息收集凭据
	 */
	protected void validateParticipantValue(List<ParticipantModelEntityImpl> participantModels,List<ValidationError> errors,Map<String,Object> keyMap) {
		// Null or empty input reports nothing.
		if (participantModels == null || participantModels.isEmpty())
			return;
		
		for(ParticipantModelEntityImpl p:participantModels) {
			String doc = p.getValue();
			// The limit is strict: a value of 3000 characters passes, while 3001 characters raises
			// an error.
			if(doc != null && doc.length() > 3000) {
				ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
				String showValue = p.getShowValue();
				// A null show value gives an empty placeholder in the message.
				String info = String.format(ResManager.loadKDString("参与人%1$s设置过多，超过最大限制。", "BaseElementValidatorImpl_15", "bos-wf-engine", new Object[0]), showValue != null ? showValue : "");
				validationError.setInfo(info);
				
				// NotifyTaskValidator sets "property" to "receiver" so that the error points at
				// the receiver field.
				String propertyKey = (String)keyMap.get("property");
				if (propertyKey != null)
					validationError.setProperty(propertyKey);
				
				// Each oversize error is typed "systemError", whatever infoType the keyMap
				// carries.
				validationError.setInfoType("systemError");
				errors.add(validationError);
			}
		}
	}
}
