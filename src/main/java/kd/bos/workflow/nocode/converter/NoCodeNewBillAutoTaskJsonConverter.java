/*
 * Converts a new-bill automatic task between no-code and workflow JSON, letting the
 * microservice-task converter handle the base node and then carrying three extra settings: trigger
 * process, new mode and loop-by. Each setting is written into properties through
 * setNoCodePropertyValue and read back through getNoCodePropertyValue under the same key. Neither
 * direction checks for null, so converting back puts all three keys, null values included.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 基于JSON的元素转换器实现
 */
public class NoCodeNewBillAutoTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		// 基础属性处理
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		JSONObject properties = workflowJson.getJSONObject("properties");

		// 处理是否触发流程处理
		Object triggerProcess = noCodeJson.get(NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS);
		// Unlike the judge-task converter, null values are passed on unchecked.
		setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS, triggerProcess);

		// 处理新增方式
		Object newMode = noCodeJson.get(NoCodeConverterConstants.PROPERTY_NEWMODE);
		setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NEWMODE, newMode);

		// 处理单据数据来源
		Object loopby = noCodeJson.get(NoCodeConverterConstants.PROPERTY_LOOPBY);
		setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_LOOPBY, loopby);
		return workflowJson;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");

		// 处理是否触发流程处理
		Object triggerProcess = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS);
		noCodeJson.put(NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS, triggerProcess);

		// 处理新增方式
		Object newMode = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NEWMODE);
		noCodeJson.put(NoCodeConverterConstants.PROPERTY_NEWMODE, newMode);

		// 处理单据数据来源
		Object loopby = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_LOOPBY);
		// Null is stored as well, so the key is present even when the workflow side lacks it.
		noCodeJson.put(NoCodeConverterConstants.PROPERTY_LOOPBY, loopby);

		return noCodeJson;
	}

	@Override
	protected String getStencilType(String type) {
		// The stencil does not depend on type; getTemplateId supplies the constant that belongs to
		// this class.
		return "AutoMicroServiceTask";
	}

	@Override
	protected Long getTemplateId() {
		return NoCodeConverterConstants.TEMPLATEID_NEWBILLAUTOTASK;
	}
}
