/*
 * Turns a no-code handling node into the JSON of a workflow user task. The base converter does the
 * common conversion first. This class then stamps the entity id, name and number from the
 * conversion context into the node's properties, fixes the end type and adds a bill setting. The
 * stencil type and the template id are fixed for every node this converter makes.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 处理类节点JSON 转换适配器: a handling node of a no-code process becomes a user task on the
 * process's bill, handled on the PC.
 */
public class NoCodeUserTaskJsonConverter extends AbstractNoCodeArtificialTaskJsonConverter {

	private static final String KEY_ENTITYID = "entityId";
	private static final String KEY_ENTITYNAME = "entityName";
	private static final String KEY_ENTITYNUMBER = "entityNumber";
	private static final String KEY_ENDTYPE = "endType";
	private static final String KEY_BILLSETTING = "billSetting";
	private static final String KEY_BILLSETTING_FORMKEY = "formKey";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		// Relies on the base result containing a properties object; fastjson returns null for an
		// absent key, and the puts below would then throw.
		JSONObject properties = workflowJson.getJSONObject("properties");
		properties.put(KEY_ENTITYID, context.getEntityId());
		properties.put(KEY_ENTITYNAME, context.getEntityName());
		properties.put(KEY_ENTITYNUMBER, context.getEntityNumber());
		// The end type is always "pc", whatever the incoming node says.
		properties.put(KEY_ENDTYPE, "pc");
		JSONObject billSetting = new JSONObject();
		// The form key is the context's entity number, the same value stored under entityNumber
		// above.
		billSetting.put(KEY_BILLSETTING_FORMKEY, context.getEntityNumber());
		properties.put(KEY_BILLSETTING, billSetting);
		return workflowJson;
	}

	@Override
	protected String getStencilType(String type) {
		// The incoming type is ignored, so every node becomes a UserTask.
		return "UserTask";
	}

	@Override
	protected Long getTemplateId() {
		return NoCodeConverterConstants.TEMPLATEID_NOCODEUSERTASK;
	}
}
