/*
 * Maps a no-code node to a workflow node and back. The forward conversion builds a stencil id, a
 * resourceId and a properties object holding itemId and number; the reverse conversion rebuilds
 * id, itemId, number and _Type_ from these. Subclasses change the stencil through getStencilType.
 * Returning a template id makes the forward step keep the original _Type_ as template, so the
 * reverse step can restore it instead of falling back to the stencil id.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 无代码模型JSON转换器适配器基类
 * 
 */
public abstract class AbstractNoCodeJsonConverter implements INoCodeJsonConverter {
	/**
	 * Created per instance with this.getClass(), so each subclass logs under its own class name.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		JSONObject workflowJson = new JSONObject();
		String itemId = noCodeJson.getString("itemId");
		String number = noCodeJson.getString("number");
		String type = noCodeJson.getString("_Type_");
		String stencilType = getStencilType(type);
		workflowJson.put("stencil", createStencilJson(stencilType));
		workflowJson.put("resourceId", itemId);

		JSONObject properties = new JSONObject();
		properties.put("itemId", itemId);
		properties.put("number", number);

		Long templateId = getTemplateId();
		// Example: _Type_ "X" with stencil "AuditTask" and a non-null template id stores template
		// "X", and the reverse conversion then yields _Type_ "X" rather than "AuditTask".
		if (templateId != null) {
			properties.put("template", type);
			properties.put("templateId", templateId);
		}
		workflowJson.put("properties", properties);
		return workflowJson;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = new JSONObject();
		// properties and stencil are read without null checks, so the workflow JSON must contain
		// both.
		JSONObject properties = workflowJson.getJSONObject("properties");
		JSONObject stencil = workflowJson.getJSONObject("stencil");

		String resourceId = workflowJson.getString("resourceId");
		// resourceId fills both id and itemId, matching the forward step that copied itemId into
		// resourceId.
		noCodeJson.put("id", resourceId);
		noCodeJson.put("itemId", resourceId);
		String number = properties.getString("number");
		noCodeJson.put("number", number);

		String stencilType = getStencilIdFromJson(stencil);

		String template = properties.getString("template");
		if (WfUtils.isNotEmpty(template)) {
			stencilType = template;
		}
		noCodeJson.put("_Type_", stencilType);
		return noCodeJson;
	}

	protected JSONObject createStencilJson(String stencilType) {
		JSONObject result = new JSONObject();
		result.put("id", stencilType);
		return result;
	}

	protected String getStencilIdFromJson(JSONObject stencil) {
		return stencil.getString("id");
	}

	/**
	 * Each id becomes its own {resourceId} object in argument order; calling with no ids yields an
	 * empty array.
	 */
	protected JSONArray createOutgoingJson(String... resourceIds) {
		JSONArray outgoings = new JSONArray();
		for (String resourceId : resourceIds) {
			outgoings.add(createResourceIdJson(resourceId));
		}
		return outgoings;
	}

	protected JSONObject createResourceIdJson(String resourceId) {
		JSONObject result = new JSONObject();
		result.put("resourceId", resourceId);
		return result;
	}

	protected String getResourceIdFromJson(JSONObject json) {
		return json.getString("resourceId");
	}

	/**
	 * 获取节点元素模板类型, 子类适配器需实现该方法以覆盖模板类型
	 * 
	 * @return
	 */
	protected String getStencilType(String type) {
		return type;
	}

	/**
	 * 获取无代码模板ID, 子类适配器需实现该方法(如果无代码存在配置模板的话)
	 * 
	 * @return
	 */
	protected Long getTemplateId() {
		return null;
	}
}
