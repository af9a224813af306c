/*
 * Turns participant settings into readable text, depending on the property path given at
 * construction. For participant lists, allow lists and blacklists, convert parses the JSON array,
 * and resolveParticipant builds one line per participant. Each line holds a type prefix and the
 * participant text, then an optional condition and, for roles, a reference organization and
 * dimensions. The radio group path goes through translate, and any other path returns the value
 * unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class ParticipantSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ParticipantSemanticizer(String path) {
        this.path = path;
    }

	@Override
	public String convert(String value, String elementType) {

		// The branch is chosen by path, not by value. With path
		// "properties.participant.radiogroup_participant" and value "condition", the result is the
		// localized condition label.
		if ("properties.participant.participant".equals(path)
				|| "properties.participantRangeSetting.participantAllow".equals(path)
				|| "properties.participantRangeSetting.participantBlackList".equals(path)
				) { // 参与人
			JsonNode valueNode = BpmnDiffUtil.getNode(value);
			StringBuilder sb = new StringBuilder();
			if (valueNode != null && valueNode.isArray()) {

				Iterator<JsonNode> valueIt = valueNode.iterator();
				int size = valueNode.size();
				int index = 0;
				while (valueIt.hasNext()) {

					JsonNode participantNode = valueIt.next();

					String showText = resolveParticipant(participantNode);
					sb.append(showText);

					if (index++ != size - 1) {
						sb.append("\n");// participant 的分割符为换行
					}

				}

			}

			final String showValue = sb.toString();
			// An empty result, from a non-array value or an empty array, falls back to the raw
			// input.
			return WfUtils.isEmpty(showValue) ? value : showValue;

		} else if ("properties.participant.radiogroup_participant".equals(path)) {

			return translate(value);

		} else {
			return value;
		}

	}

	private static final String TYPE = "type";
	private static final String CONDRULE = "condrule";
	private static final String EXPRESSION = "expression";

	/**
	 * Builds the text in three stages: the type prefix plus the participant text, then "；条件：" plus
	 * the expression when condrule.expression exists, then the role-only reference fields.
	 */
	private String resolveParticipant(JsonNode participantNode) {

		StringBuilder sb = new StringBuilder();

		JsonNode typeNode = participantNode.get(TYPE);
		String type = null;
		if (typeNode != null) {
			type = typeNode.asText();
		}
		String prefix = ParticipantHelper.receiverPrefix(type);// 参与人前缀

		/************* 1.解析参与人 ***************/
		ObjectMapper mapper = new ObjectMapper();
        // The same map feeds getTextFromParams and the later role lookups of businessOrgField and
        // dimensionField.
        Map<String, Object> valueMap = mapper.convertValue(participantNode, Map.class);

		String participant = ParticipantHelper.getTextFromParams(valueMap);

		sb.append(prefix).append(participant);// 加上前缀

		/********* 2.解析条件 *************/
		String expression = null;

		JsonNode condruleNode = participantNode.get(CONDRULE);
		if (condruleNode != null) {

			JsonNode expressionNode = condruleNode.get(EXPRESSION);
			if (expressionNode != null) {
				expression = expressionNode.asText();
				sb.append(ResManager.loadKDString("；条件：", "ParticipantSemanticizer_0", "bos-wf-engine"))
						.append(expression);
			}

		}

		/************ 3.解析参照维度、参照组织 ****************/
		if ("role".equals(type)) {

			// Only role participants reach this point. The reference organization is appended only
			// when it is a non-empty string.
			Object businessOrgField = valueMap.get("businessOrgField");
			if (WfUtils.isNotEmptyString(businessOrgField)) {
				sb.append(ResManager.loadKDString("；参照组织：", "ParticipantSemanticizer_6", "bos-wf-engine"))
						.append(businessOrgField);
			}

			Object dimensionField = valueMap.get("dimensionField");
			if (WfUtils.isNotEmptyString(dimensionField)) {
				// dimensionField holds a JSON object whose keys are entity numbers. Each key is
				// looked up with WfRoleDimensionUtil.getObjectType. A missing object appends a
				// not-found note that carries the number, and a found object appends its display
				// name and the entry's value, in the map's iteration order.
				Map<String, String> infoMap = SerializationUtils.fromJsonString(dimensionField.toString(), Map.class);
				for (Map.Entry<String, String> entry : infoMap.entrySet()) {
					String entityNumber = entry.getKey();
					DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
					if(WfUtils.isNullObject(dynObject)) {
						sb.append(
								String.format(
										ResManager.loadKDString("；参照维度【number为%s的元数据不存在】",
												"ParticipantSemanticizer_8",
												"bos-wf-engine"),entityNumber));
					}else {
						DynamicObjectType dynType = dynObject.getDynamicObjectType();
						sb.append(String.format(ResManager.loadKDString("；参照维度【%1$s】:%2$s", "ParticipantSemanticizer_7", "bos-wf-engine"),
								dynType.getDisplayName(), entry.getValue()));
					}
				}
			}

		}

		return sb.toString();

	}

	@Override
	public String translate(String prop) {

		// Null or empty input returns null.
		if (WfUtils.isEmpty(prop)) {
			return null;
		}

		// There is no default branch, so unknown keys fall through to the return below unchanged.
		switch (prop) {
			case "all":
				return ResManager.loadKDString("所有参与人都会收到任务", "ParticipantSemanticizer_1", "bos-wf-engine");
			case "condition":
				return ResManager.loadKDString("当满足条件时分配对应的参与人", "ParticipantSemanticizer_2", "bos-wf-engine");
			case "conditionExpression":
				return ResManager.loadKDString("条件表达式", "ParticipantSemanticizer_3", "bos-wf-engine");
			case "condruleshowtext":
				return ResManager.loadKDString("显示文字", "ParticipantSemanticizer_4", "bos-wf-engine");
			case "defaultCondition":
				return ResManager.loadKDString("默认条件", "ParticipantSemanticizer_5", "bos-wf-engine");
		}

		return prop;

	}

}
