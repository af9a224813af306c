/*
 * Converts the "AuditTask" editor JSON shape into an AuditTask model element and registers this
 * converter for both lookup directions. After the inherited user-task conversion,
 * convertJsonToElement applies a chain of compatibility upgrades to older diagram data. It
 * switches on the repeater button for a non-manual repeater model, fills missing decision scenes,
 * and turns per-decision operation attributes into complete-event task listeners. For audit-task
 * stencils it also moves a credit-control custom parameter into an extended-attribute group and
 * derives the next-person setting from the older participant flag. Every step changes the same
 * AuditTask in place.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateExtAttrEntity;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

import org.apache.commons.lang.BooleanUtils;

public class AuditTaskJsonConverter extends UserTaskJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		// Both maps are filled, so lookups by stencil id and by model class both resolve to this
		// converter.
		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		convertersToBpmnMap.put("AuditTask", AuditTaskJsonConverter.class);
	}

	public static void fillBpmnTypes(
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToJsonMap.put(AuditTask.class, AuditTaskJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "AuditTask";
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement rootElement) {
		BaseElement elem = super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);
		AuditTask auditTask = (AuditTask) elem;

		Object repeaterbtn = elementNode.get(EDITOR_SHAPE_PROPERTIES).get("repeaterbtn");
		JsonNode repeaterModel = elementNode.get(EDITOR_SHAPE_PROPERTIES).get("repeaterModel");
		// The button flag is inferred only when a repeater model is present and repeaterbtn is
		// absent; an explicit repeaterbtn stays as parsed. Any model text other than
		// REPEATERMODEL_MANUAL sets it to true, while a manual model leaves it unset.
		if (repeaterModel != null && repeaterbtn == null && !AuditTask.REPEATERMODEL_MANUAL.equals(repeaterModel.asText())) {
			auditTask.setRepeaterbtn(true);
		}

		// 向下兼容
		List<DecisionOption> decisions = auditTask.getDecisionOptions();
		// Scenes are filled on the same option objects, so the loop below, which walks the
		// original list, sees the updated options even though the task now holds a new list.
		decisonSceneCompatible(decisions, auditTask);

		if (decisions != null && !decisions.isEmpty()) {
			for (DecisionOption decision : decisions) {
				String recallOperation = decision.getAttributeValue("recallOperation");
				String operation = decision.getAttributeValue("operation");
				// Options with neither operation nor recallOperation are skipped; one non-empty
				// value is enough to create a listener.
				if (!WfUtils.isNotEmpty(operation) && !WfUtils.isNotEmpty(recallOperation)) {
					continue;
				}
				// The listener fires on the complete event, and both its number and its operation
				// are the decision number, which ties it back to that option.
				ActivitiListener listener = new ActivitiListener();
				listener.setEvent("complete");
				listener.setNumber(decision.getNumber());
				listener.setOperation(decision.getNumber());
				listener.setImplementationType("operation");
				// 填一个兼容变更的值
				String operationName = WfUtils.getOperationName(auditTask.getEntityNumber(), operation);
				// Operation names are looked up against the task's entity and packed together with
				// the raw operation values into one implementation string.
				String recallOperationName = WfUtils.getOperationName(auditTask.getEntityNumber(), recallOperation);
				listener.setImplementation(ExternalInterfaceUtil.buildExtItfOperationValue(operation, operationName,
						recallOperation, recallOperationName));
				auditTask.getTaskListeners().add(listener);
				// The attributes are removed once they are copied into the listener, so the data
				// is not kept both on the option and in the listener.
				decision.removeAttribute("operation", "recallOperation");
			}
		}

		// The stencil id is read from the JSON node, so this branch follows the type the diagram
		// declares.
		if (BpmnModelUtil.instanceofAuditTask(BpmnJsonConverterUtil.getStencilId(elementNode))) {
			// 将共享中心信控自定义参数转换为扩展属性分组
			convertSSCCreditCustomParam2ExtAttrGroup(auditTask);
			// 非云之家任务才设置可执行人设置
			if (!BpmnModelUtil.instanceofYunzhijiaTask(BpmnJsonConverterUtil.getStencilId(elementNode))) {
				setAllowNextPersonSettingModel(auditTask, elementNode);
			}
		}

		return elem;
	}

	/**
	 * 决策场景兼容
	 * 
	 * @param decisions
	 * @param auditTask
	 */
	private void decisonSceneCompatible(List<DecisionOption> decisions, AuditTask auditTask) {
		// When the input is non-empty, the task gets a new list holding the same options in the
		// same order. A null or empty input leaves the task untouched.
		List<DecisionOption> decisionOptions = new ArrayList<>();
		if (decisions != null && decisions.size() > 0) {
			for (DecisionOption decisionOption : decisions) {
				if (WfUtils.isEmpty(decisionOption.getDecisionScene())) {
					// Only options with an empty scene change here. Approve, force-reject and
					// terminate reuse their audit type as the scene. Reject maps to the
					// reject-to-all-audit-nodes scene. Any other audit type keeps an empty scene.
					switch (decisionOption.getAuditType()) {
					case DecisionOption.AUDIT_TYPE_APPROVE:
						decisionOption.setDecisionScene(DecisionOption.AUDIT_TYPE_APPROVE);
						break;
					case DecisionOption.AUDIT_TYPE_REJECT:
						decisionOption.setDecisionScene(DecisionOption.REJECT_TO_ALL_AUDIT_NODE);
						break;
					case DecisionOption.AUDIT_TYPE_FORCEREJECT:
						decisionOption.setDecisionScene(DecisionOption.AUDIT_TYPE_FORCEREJECT);
						break;
					case DecisionOption.AUDIT_TYPE_TERMINATE:
						decisionOption.setDecisionScene(DecisionOption.AUDIT_TYPE_TERMINATE);
						break;
					default:
						break;
					}
				}
				decisionOptions.add(decisionOption);
			}
			auditTask.setDecisionOptions(decisionOptions);
		}
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new AuditTask();
	}

	/**
	 * 设置可执行人设置，兼容新老数据
	 * 
	 * @param auditTask
	 * @param elementNode
	 */
	private void setAllowNextPersonSettingModel(AuditTask auditTask, JsonNode elementNode) {
		if (null != auditTask) {
			// 是否兼容
			boolean needCompatible = true;
			// 从流程图获取
			JsonNode allowNextPersonSettingModelObj = BpmnJsonConverterUtil
					.getProperty("allowNextPersonSettingModel", elementNode);
			// New-format data is recognised by the ALLOWNEXTPERSONWHENMATCH key; when it is
			// present, the old participant flag is ignored.
			if (null != allowNextPersonSettingModelObj
					&& null != allowNextPersonSettingModelObj.get(AllowNextPersonSettingModel.ALLOWNEXTPERSONWHENMATCH)) {
				// 新模型已经有数据，不兼容了。
				needCompatible = false;
			}
			if (needCompatible) {
				JsonNode participant = BpmnJsonConverterUtil.getProperty("participant", elementNode);
				if (null != participant) {
					Object isAllowNextPersonObj = participant.get("allowNextPerson");
					// Only a JSON boolean counts: a string "true" or a number fails this check and
					// leaves the setting unchanged.
					if (isAllowNextPersonObj instanceof BooleanNode) {
						boolean isAllowNextPerson = ((BooleanNode) isAllowNextPersonObj).asBoolean();
						AllowNextPersonSettingModel allowNextPersonSettingModel = BpmnJsonConverterUtil
								.convertJsonToAllowNextPersonSettingModel(isAllowNextPerson);
						if (null != allowNextPersonSettingModel) {
							// Stores a clone rather than the instance the converter returned.
							auditTask.setAllowNextPersonSettingModel(allowNextPersonSettingModel.clone());
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the credit-control flag from the custom parameters into an extended-attribute group.
	 * This happens only when the custom value is a String that reads as true and the node template
	 * for the task type has an ext-name entry for the node's ext number. The group must also not
	 * be enabled yet.
	 */
	private void convertSSCCreditCustomParam2ExtAttrGroup(AuditTask auditTask) {
		// 信控审批规则兼容
		Object creditControlSSC = auditTask.getCustomPropValue("creditcontrol_ssc");
		// A Boolean object does not qualify, because only String values pass.
		// BooleanUtils.toBoolean accepts text such as "true", "on" or "yes", in any letter case.
		if (!(creditControlSSC instanceof String) || !BooleanUtils.toBoolean(creditControlSSC.toString()))
			return;
		String type = auditTask.getType();
		NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = NodeTemplateUtil.getExtAttrDatas(type);
		Map<String, String> extNameMap = nodeTemplateExtAttrEntity.getExtNameMap();
		if (WfUtils.isEmptyForMap(extNameMap)) {
			return;
		}
		String nodeExtNum = NodeTemplateUtil.getNodeExtNumByStencilType(type);
		if (!extNameMap.containsKey(nodeExtNum)) {
			return;
		}
		Map<String, ExtendAttributeGroup> extAttrGroups = auditTask.getExtAttrGroup();
		if (WfUtils.isNullObject(extAttrGroups)) {
			// A fresh map is created when the task has none; it reaches the task only through
			// setExtAttrGroup at the end.
			extAttrGroups = Maps.newHashMapWithExpectedSize(extNameMap.size());
		}
		ExtendAttributeGroup fiRCMCreditApproveGroup = extAttrGroups.getOrDefault(nodeExtNum,
				new ExtendAttributeGroup());
		// An already enabled group ends the method before any custom parameter is removed.
		if (fiRCMCreditApproveGroup.isGroupEnable()) {
			return;
		}
		// Every custom parameter numbered creditcontrol_ssc is dropped; the rest keep their order
		// in the new list.
		List<CustomParam> customParams = auditTask.getCustomParams().stream()
				.filter(t -> !Objects.equals(t.getNumber(), "creditcontrol_ssc")).collect(Collectors.toList());
		auditTask.setCustomParams(customParams);
		fiRCMCreditApproveGroup.setGroupEnable(Boolean.TRUE);
		extAttrGroups.put(nodeExtNum, fiRCMCreditApproveGroup);
		auditTask.setExtAttrGroup(extAttrGroups);
	}
}
