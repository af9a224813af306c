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
		Object triggerProcess = noCodeJson.get("triggerProcess");
		// Unlike the judge task, these values are passed through even when null, and the reverse
		// conversion likewise puts them into the no-code JSON unconditionally.
		setNoCodePropertyValue(properties, "triggerProcess", triggerProcess);

		// 处理新增方式
		Object newMode = noCodeJson.get("newMode");
		setNoCodePropertyValue(properties, "newMode", newMode);

		// 处理单据数据来源
		Object loopby = noCodeJson.get("loopby");
		setNoCodePropertyValue(properties, "loopby", loopby);
		return workflowJson;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");

		// 处理是否触发流程处理
		Object triggerProcess = getNoCodePropertyValue(properties, "triggerProcess");
		noCodeJson.put("triggerProcess", triggerProcess);

		// 处理新增方式
		Object newMode = getNoCodePropertyValue(properties, "newMode");
		noCodeJson.put("newMode", newMode);

		// 处理单据数据来源
		Object loopby = getNoCodePropertyValue(properties, "loopby");
		noCodeJson.put("loopby", loopby);

		return noCodeJson;
	}

	@Override
	protected String getStencilType(String type) {
		return "AutoMicroServiceTask";
	}

	@Override
	protected Long getTemplateId() {
		return NoCodeConverterConstants.TEMPLATEID_NEWBILLAUTOTASK;
	}
}
