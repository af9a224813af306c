/*
 * Collects node-level macro metadata from a workflow model's main process and returns one
 * NodeMacro for each macro whose name ends with the requested macro type. execute first picks a
 * model JSON from one of three inputs, in priority order. These are a supplied model JSON
 * (converted first when it is typed as no-code metadata), a procType plus nodeJson pair wrapped
 * into a minimal model, or the graph_json resource stored under modelId. The JSON is parsed into a
 * BpmnModel. Each matching macro becomes a NodeMacro whose node id is the macro name minus the
 * type suffix, and execution-result and event-parameter macros then gain items from their node's
 * out parameters or event parameters.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventParam;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByModelIdAndTypeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;

/**
 * 已流程部署的模型或流程实例为基础，获取流程中所定义的变量的元数据; 1. 可以依据传入模型id，从模型中获取； 2.
 * 依据传入的模型json直接获取 或由procType和nodeJson组成结构来获取
 */
public class GetNodeMacrosCmd implements Command<List<NodeMacro>> {

	/** 模型id **/
	private Long modelId;
	/** 模型json文件 **/
	private String modelJson;
	/** 组装使用到的结构化的节点json文件 **/
	private String nodeJson;
	/**
	 * Process type used together with nodeJson. When it equals the NoCodeFlow model type name, the
	 * nodes go through the no-code converter; otherwise it is written into the model as the
	 * processType property.
	 */
	private String procType;

	/** 宏类型 **/
	private String macroType;

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * @param modelId 模型ID
	 * @param macroType 节点宏类型
	 */
	public GetNodeMacrosCmd(Long modelId, String macroType) {

		this.modelId = modelId;
		this.macroType = macroType;

	}

	/**
	 * @param modelJson 模型JSON数据
	 * @param macroType 节点宏类型
	 */
	public GetNodeMacrosCmd(String modelJson, String macroType) {

		this.modelJson = modelJson;
		this.macroType = macroType;

	}

	/**
	 * @param procType 流程类型，如：标准流程、高级流程、无代码流程等
	 * @param nodeJson 节点信息
	 * @param macroType 节点宏类型
	 */
	public GetNodeMacrosCmd(String procType, String nodeJson, String macroType) {

		this.procType = procType;
		this.nodeJson = nodeJson;
		this.macroType = macroType;

	}

	@Override
	public List<NodeMacro> execute(CommandContext commandContext) {

		// Logs only whether nodeJson and modelJson are empty, not their content.
		log.debug(String.format("macroType: %s, modelId: %s, procType: %s, nodeJson: %s, modelJson: %s", macroType, modelId, procType,
				WfUtils.isEmpty(nodeJson), WfUtils.isEmpty(modelJson)));

		List<NodeMacro> nodeMacros = new ArrayList<>(32);
		// The branches are tried in this order, so a non-empty modelJson wins even when the other
		// inputs are also set. Every branch that continues reassigns the modelJson field, so
		// running the same instance a second time takes this first branch.
		if (WfUtils.isNotEmpty(modelJson)) {
			JSONObject data = JSON.parseObject(modelJson);
			// Only JSON whose type property marks it as no-code metadata is converted; any other
			// JSON is parsed as a workflow model unchanged.
			if (NoCodeConverterConstants.NOCODEWFMETADATA.equals(data.getString(NoCodeConverterConstants.PROPERTY_TYPE))) {
				modelJson = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(data).toJSONString();
			}
		} else if (WfUtils.isNotEmpty(procType) && WfUtils.isNotEmpty(nodeJson)) {
			JSONObject data = getModelJsonByProcTypeAndNodeJson();
			modelJson = data.toJSONString();
		} else if (WfUtils.isNotEmpty(modelId)) {
			// Loads the model's stored graph_json resource within the same command context.
			ResourceEntity resource = new GetResourceByModelIdAndTypeCmd(modelId, "graph_json").execute(commandContext);
			modelJson = resource.getData();
		} else {
			// With none of the three inputs present, no model is parsed and the result is an empty
			// list.
			log.debug("The parameters are incorrect.");
			return new ArrayList<>();
		}

		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
		Process process = model.getMainProcess();

		List<Macro> macros = process.getMacros();
		for (Macro macro : macros) {
			String macroNumber = macro.getName();
			// Keeps only macros that carry the requested type as a suffix. macroType must be
			// non-null, because both this call and the switch below dereference it.
			if (!macroNumber.endsWith(macroType)) {
				continue;
			}
			// ExecuteResult and EventParams macros get extra items from their node; any other type
			// yields only the basic NodeMacro.
			switch (macroType) {
			case "ExecuteResult":
				nodeMacros.add(getNodeExecuteResultMacro(macro, process));
				break;
			case "EventParams":
				nodeMacros.add(getNodeEventParamsMacro(macro, process));
				break;
			default:
				nodeMacros.add(getNodeMacro(macro, process));
			}
		}

		return nodeMacros;
	}

	/**
	 * Wraps nodeJson in a minimal model. A single JSON object becomes the one child shape, and an
	 * array supplies all child shapes. Any other parsed value leaves childShapes empty and returns
	 * the model without a type or properties.
	 */
	private JSONObject getModelJsonByProcTypeAndNodeJson() {
		JSONObject data = new JSONObject();

		JSONArray childShapes = new JSONArray();
		data.put("childShapes", childShapes);

		Object param = JSON.parse(nodeJson);
		if (param instanceof JSONObject) {
			JSONObject child = (JSONObject) param;
			childShapes.add(child);
		} else if (param instanceof JSONArray) {
			JSONArray children = (JSONArray) param;
			childShapes.addAll(children);
		} else {
			log.debug(String.format("unexpected nodeJson type: %s", param != null ? param.getClass() : null));
			return data;
		}

		// For no-code flows the shapes are also exposed as nodes under the no-code metadata type,
		// and the whole object goes through the converter. The return value is therefore the
		// converted workflow JSON rather than data itself.
		if (ModelType.NoCodeFlow.name().equals(procType)) {
			data.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.NOCODEWFMETADATA);
			data.put("nodes", childShapes);
			return NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(data);
		} else {
			// Other process types get a fixed root resource id and carry procType as the
			// processType property.
			data.put("resourceId", "node_1");
			JSONObject location = new JSONObject();
			location.put("x", 0);
			location.put("y", 0);
			JSONObject bounds = new JSONObject();
			bounds.put("upperLeft", location);
			bounds.put("lowerRight", location);
			JSONObject properties = new JSONObject();
			properties.put("processType", procType);
			data.put("properties", properties);
		}

		return data;
	}

	/**
	 * 获取一个执行结果宏并返回
	 */
	private NodeMacro getNodeExecuteResultMacro(Macro macro, Process process) {
		// Starts from the basic macro. Only an automated micro-service task node adds items: one
		// per out parameter, each with its type, name and number.
		NodeMacro nodeMacro = getNodeMacro(macro, process);

		// 如果是自动化任务，继续获取他的出参
		String nodeId = nodeMacro.getNodeId();
		FlowElement element = process.getFlowElement(nodeId);
		if (element instanceof AutoMicroServiceTask) {
			AutoMicroServiceTask task = (AutoMicroServiceTask) element;
			List<Parameter> outParams = task.getOutParams();
			if (outParams != null && !outParams.isEmpty()) {
				MacroItem item;
				for (Parameter param : outParams) {
					item = new MacroItem();
					item.setDataType(param.getType());
					item.setName(param.getName());
					item.setNumber(param.getNumber());

					nodeMacro.getItems().add(item);
				}
			}
		}

		return nodeMacro;
	}

	/**
	 * 获取一个事件参数宏并返回
	 */
	private NodeMacro getNodeEventParamsMacro(Macro macro, Process process) {
		// Event parameters come either directly from an event-support task or from a bill task's
		// close-event configuration. The bill task path needs the config, its wait actions and the
		// close event all to be present. Other nodes, or an empty parameter list, leave the macro
		// without items.
		NodeMacro nodeMacro = getNodeMacro(macro, process);

		String nodeId = nodeMacro.getNodeId();
		List<EventParam> evtParams = null;
		FlowElement element = process.getFlowElement(nodeId);
		if (element instanceof EventSupportTask) {
			EventSupportTask task = (EventSupportTask) element;

			evtParams = task.getEventParams();
		} else if (element instanceof BillTask) {
			BillTask billTask = (BillTask) element;
			BillCloseConfig config = billTask.getBillCloseConfig();
			if (config != null && config.getWaitActions() != null && config.getWaitActions().getCloseEvent() != null) {
				evtParams = config.getWaitActions().getCloseEvent().getParams();
			}
		}
		if (evtParams != null && !evtParams.isEmpty()) {
			for (EventParam param : evtParams) {
				// Event parameter items carry only a name and a number; no data type is set.
				MacroItem item = new MacroItem();

				item.setName(param.getName());
				item.setNumber(param.getNumber());

				nodeMacro.getItems().add(item);
			}
		}
		return nodeMacro;
	}

	/**
	 * 根据macro对象构建基础的NodeMacro对象，暂不设置macroItem
	 */
	private NodeMacro getNodeMacro(Macro macro, Process process) {
		NodeMacro nodeMacro = new NodeMacro();
		String macroNumber = macro.getName();
		// replace strips every occurrence of macroType, not only the suffix. For example, with
		// macroType ExecuteResult the name UserTask1ExecuteResult gives node id UserTask1.
		String nodeId = macroNumber.replace(macroType, "");
		nodeMacro.setNodeId(nodeId);
		nodeMacro.setNumber(macroNumber);
		// The macro's description serves as the display name.
		nodeMacro.setName(macro.getDescription());

		return nodeMacro;
	}

}
