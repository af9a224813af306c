/*
 * Converts "AutoTask" editor JSON into an AutoTask model element and registers the converter for
 * both lookup directions. After the base conversion it upgrades a single legacy "service.extItf"
 * attribute into the task's extItf list. It then runs the inherited message compatibility step and
 * appends the process's preset node macros.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class AutoTaskJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		convertersToBpmnMap.put("AutoTask", AutoTaskJsonConverter.class);
	}

	public static void fillBpmnTypes(
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToJsonMap.put(AutoTask.class, AutoTaskJsonConverter.class);
	}


	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new AutoTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "AutoTask";
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
                                               BaseElement rootElement) {
		AutoTask task = (AutoTask) super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);
		// extItf属性
		String extIf = task.getAttributeValue("service.extItf");
		// A non-empty legacy value replaces extItf with a one-element list, and the attribute is
		// removed so the value is held in one place only.
		if (WfUtils.isNotEmpty(extIf)) {
			List<String> ret = new ArrayList<>();
			ret.add(extIf);
			task.setExtItf(ret);
			// remove
			task.removeAttribute("service.extItf");
		}

		this.messageCompatible(elementNode, task, rootElement);
		// 加载预置宏变量
		List<Macro> macros = null;
		if (rootElement instanceof Process) {
			Process process = (Process) rootElement;
			// The macro type comes from getStencilId, which here always returns "AutoTask"; the
			// micro-service converter passes the task's own type instead.
			macros =BpmnModelUtil.loadDefaultNodeMacro(task, process.getProcessType(), getStencilId(task));
			process.getMacros().addAll(macros);
		}
		// The raw macros attribute is removed whether or not the root was a Process.
		task.removeAttribute("macros");
		return task;
	}
}
