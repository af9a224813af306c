/*
 * Converts a judge-task node between no-code JSON and workflow JSON in both directions, letting
 * the parent converter build the base node and then adding the judge condition, sequence and
 * filter. Going to workflow JSON, a non-empty expression becomes a judgeCondition object under
 * properties, tagged with the node's item id. Going back, the expression is read from that object,
 * with a second key as fallback. Both directions expect the workflow JSON to carry a "properties"
 * object.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * 基于JSON的元素转换器实现
 */
public class NoCodeJudgeTaskJsonConverter extends NoCodeNodeJsonConverter {

	private static final String JUDGECONDITION = "judgeCondition";
	private static final String JUDGECONDITION_TYPE = "type";
	private static final String JUDGECONDITION_PROPERTY = "property";
	private static final String JUDGECONDITION_ELEMENTID = "elementid";
	private static final String JUDGECONDITION_EXPRESSION = "expression";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		// 基础属性处理
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		// Taken from the JSON the parent just built; the puts below assume it exists.
		JSONObject properties = workflowJson.getJSONObject("properties");

		// 单独处理判断条件
		String expression = noCodeJson.getString(JUDGECONDITION_EXPRESSION);
		// A null or empty expression writes no judgeCondition, so converting back puts no
		// expression key.
		if (WfUtils.isNotEmpty(expression)) {
			String itemId = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_ITEMID);
			JSONObject judgeCondition = createJudgeConditionJson(itemId, expression);
			properties.put(JUDGECONDITION, judgeCondition);
		}

		// 处理序号写回属性
		Integer seq = noCodeJson.getInteger(NoCodeConverterConstants.PROPERTY_SEQUENCE);
		// Sequence is stored as a plain value, not through setNoCodePropertyValue, so the reverse
		// direction reads it with getInteger.
		if (seq != null) {
			properties.put(NoCodeConverterConstants.PROPERTY_SEQUENCE, seq);
		}

		// 处理流程单过滤条件
		Object filter = noCodeJson.get(NoCodeConverterConstants.PROPERTY_FILTER);
		if (filter != null) {
			setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_FILTER, filter);
		}

		return workflowJson;
	}

	private JSONObject createJudgeConditionJson(String elementId, String expression) {
		JSONObject condition = new JSONObject();
		condition.put(JUDGECONDITION_ELEMENTID, elementId);
		// The raw expression goes through setNoCodePropertyValue first; the put below then stores
		// the value built by getContentExpression under the expression key.
		setNoCodePropertyValue(condition, JUDGECONDITION_EXPRESSION, expression);
		condition.put(JUDGECONDITION_EXPRESSION, getContentExpression(expression, false));
		// The rule type and the property name are fixed for every judge task.
		condition.put(JUDGECONDITION_TYPE, ConditionalRuleType.JUDGECONDITION.name());
		condition.put(JUDGECONDITION_PROPERTY, JUDGECONDITION);
		return condition;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		// 基础属性处理
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");

		// 单独处理判断条件
		JSONObject judgeCondition = properties.getJSONObject(JUDGECONDITION);
		// An empty judgeCondition object is treated like a missing one.
		if (judgeCondition != null && !judgeCondition.isEmpty()) {
			String expression = (String) getNoCodePropertyValue(judgeCondition, JUDGECONDITION_EXPRESSION);
			// If the primary key yields null, the key from getOriginalContentKey is tried.
			if (expression == null) {
				expression = (String) getNoCodePropertyValue(judgeCondition, getOriginalContentKey(JUDGECONDITION_EXPRESSION));
			}
			noCodeJson.put(JUDGECONDITION_EXPRESSION, expression);
		}

		// 处理流程单过滤条件
		Object filter = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_FILTER);
		if (filter != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_FILTER, filter);
		}

		// 单独处理序号写回属性
		Integer seq = properties.getInteger(NoCodeConverterConstants.PROPERTY_SEQUENCE);
		if (seq != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_SEQUENCE, seq);
		}

		return noCodeJson;
	}

	@Override
	protected String getStencilType(String type) {
		// The type argument is ignored; this converter always yields the JudgeTask stencil.
		return "JudgeTask";
	}

	@Override
	protected Long getTemplateId() {
		return NoCodeConverterConstants.TEMPLATEID_NOCODEJUDGETASK;
	}
}
