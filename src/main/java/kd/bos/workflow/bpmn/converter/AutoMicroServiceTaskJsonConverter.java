/*
 * Converts "AutoMicroServiceTask" editor JSON to its model element and back, with special handling
 * for parameter values that are JSON arrays. On the way in, the base conversion builds the task.
 * Array values in the JSON input parameters are then re-read, by position, into plain Java lists
 * on the matching Parameter objects, and the process's preset node macros are appended. On the way
 * out, a Parameter whose value is a List is written with its id, name, number, type and an array
 * value instead of going through the base writer.
 */
package kd.bos.workflow.bpmn.converter;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.bpmn.model.InParameter;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class AutoMicroServiceTaskJsonConverter extends BaseBpmnJsonConverter {

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement rootElement) {
		AutoMicroServiceTask task = (AutoMicroServiceTask) super.convertJsonToElement(elementNode, modelNode, shapeMap,
				rootElement);
		// Fills values inside the InParameter list the task already holds after the base
		// conversion.
		convertInParams(elementNode, task);

		// 加载预置宏变量
		if (rootElement instanceof Process) {
			Process process = (Process) rootElement;
			List<Macro> macros = BpmnModelUtil.loadDefaultNodeMacro(task, process.getProcessType(), task.getType());
			process.getMacros().addAll(macros);
		}
		task.removeAttribute("macros");

		return task;
	}

	private void convertInParams(JsonNode elementNode, AutoMicroServiceTask task) {
		JsonNode properties = elementNode.get(EDITOR_SHAPE_PROPERTIES);
		JsonNode inParamsJson = properties.get("inParams");
		if (inParamsJson == null || inParamsJson.isEmpty()) {
			return;
		}
		int index = 0;
		// JSON entries and model parameters are matched by position: the n-th inParams entry
		// updates the n-th InParameter.
		List<InParameter> inParams = task.getInParams();
		for (Iterator<JsonNode> iterator = inParamsJson.iterator(); iterator.hasNext();) {
			JsonNode inParamJson = iterator.next();
			InParameter inParameter = inParams.get(index);
			convertInParameterParamsValue(inParameter, inParamJson);
			index++;
		}
	}

	private void convertInParameterParamsValue(InParameter inParameter, JsonNode inParamJson) {
		int index = 0;
		JsonNode paramsJson = inParamJson.get("params");
		List<Parameter> inParams = inParameter.getParams();

		for (Iterator<JsonNode> iterator = paramsJson.iterator(); iterator.hasNext();) {
			JsonNode paramJson = iterator.next();
			JsonNode valueJson = paramJson.get("value");
			// Only array values are rewritten; scalars and objects keep whatever the base
			// conversion stored.
			if (valueJson instanceof ArrayNode) {
				convertInParamArrayNodeValue(inParams.get(index), (ArrayNode) valueJson);
			}
			index++;
		}
	}

	private void convertInParamArrayNodeValue(Parameter inParam, ArrayNode arrayValue) {
		// An empty array becomes a new empty ArrayList without going through serialization.
		if (arrayValue.isEmpty()) {
			inParam.setValue(new ArrayList<>());
			return;
		}
		// Round-trips through a JSON string so the stored value is a List built by
		// SerializationUtils rather than a Jackson node.
		final String json = SerializationUtils.toJsonString(arrayValue);
		List<Object> value = SerializationUtils.fromJsonString(json, List.class);
		inParam.setValue(value);
	}

	@Override
	protected void parseElement(ObjectNode propNode, HasExtensionAttributes baseElement, List<PropInfo> modelProps) {
		// Only a Parameter holding a List takes the custom path; every other element, including a
		// Parameter with a scalar value, uses the base writer.
		if ((baseElement instanceof Parameter)) {
			Parameter param = (Parameter) baseElement;
			Object value = param.getValue();
			if (value instanceof List) {
				parseParameterListValue(propNode, param);
				return;
			}
		}

		super.parseElement(propNode, baseElement, modelProps);
	}

	private void parseParameterListValue(ObjectNode propNode, Parameter param) {
		// Null fields are left out of the node rather than written as JSON null.
		if (param.getId() != null) {
			propNode.put("id", param.getId());
		}
		if (param.getName() != null) {
			propNode.put("name", param.getName());
		}
		if (param.getNumber() != null) {
			propNode.put("number", param.getNumber());
		}
		if (param.getType() != null) {
			propNode.put("type", param.getType());
		}
		// The element type is not checked at runtime; this cast only affects compile-time typing.
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.getValue();
		// An empty list writes no value key at all.
		if (list.isEmpty())
			return;
		try {
			// The list is serialized with fastjson and parsed back with the shared Jackson mapper
			// to get an ArrayNode. On failure the error is logged and the node is left without a
			// value.
			ArrayNode datas = objectMapper.readValue(JSON.toJSONString(list), ArrayNode.class);
			propNode.set("value", datas);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}

	}

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		convertersToBpmnMap.put("AutoMicroServiceTask", AutoMicroServiceTaskJsonConverter.class);
	}

	public static void fillBpmnTypes(
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToJsonMap.put(AutoMicroServiceTask.class, AutoMicroServiceTaskJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new AutoMicroServiceTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "AutoMicroServiceTask";
	}

}
