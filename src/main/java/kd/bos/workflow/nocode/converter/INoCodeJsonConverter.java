package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * Converts a single node between the no-code JSON and the workflow model JSON, in either
 * direction.
 */
public interface INoCodeJsonConverter {
	/**
	 * 转换为工作流模型Json
	 * 
	 * @param context
	 * @param noCodeJson
	 * @return
	 */
	JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson);

	/**
	 * 转换为无代码模型Json
	 * 
	 * @param context
	 * @param workflowJson
	 * @return
	 */
	JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson);
}
