/*
 * Checks a conditional rule against every child configuration scheme of a given scheme and returns
 * the validator's message for each child that fails, keyed by the child's localized name. Each
 * child's JSON resource is parsed and searched for the shape whose resourceId equals the rule's
 * "elementid". Within that shape, it looks for a property object of the same "type" that holds
 * "expression" and "entryentity". That object is applied as a patch to the rule JSON, and the
 * patched "entryentity" rows become condition items for validation. An empty map means no
 * children, or no child that failed.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;

public class ValidateChildrenSchemesConditionsCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = -27085378988493322L;

	private Long schemeId;
	/**
	 * Transient, so the rule map is not carried when the command is serialized.
	 */
	private transient Map<String, Object> condRule;

	public ValidateChildrenSchemesConditionsCmd(Long schemeId, Map<String, Object> condRule) {
		this.schemeId = schemeId;
		this.condRule = condRule;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {

		Map<String, String> result = new HashMap<String, String>();
		// Both values must be non-null: getConditionPatchNode calls equals on them for every
		// matching shape.
		String elementId = (String) condRule.get("elementid");
		String type = (String) condRule.get("type");
		// Serialized once and used as the patch base for every child, so each child's patch
		// applies to the caller's rule and not to an earlier child's result.
		String condRuleStr = JSON.toJSONString(condRule);
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();

		// Children are found by their parent scheme id field equalling schemeId.
		QFilter[] filters = new QFilter[] { new QFilter(ManagementConstants.PARENTSCHEMEID, "=", schemeId) };
		List<DynamicConfigSchemeEntity> childrenSchemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(filters);
		if (childrenSchemes == null || childrenSchemes.isEmpty()) {
			return result;
		}

		ResourceEntity resource = null;
		for (DynamicConfigSchemeEntity entity : childrenSchemes) {

			resource = resourceManager.findById(entity.getJsonResourceId());
			String data = resource.getData();
			// Children with no JSON data, or with no matching condition property, are skipped and
			// add nothing to the result.
			if (WfUtils.isEmpty(data)) {
				continue;
			}
			JSONObject node = JSON.parseObject(data);
			JSONObject condPatch = getConditionPatchNode(node, elementId, type);
			if (condPatch == null) {
				continue;
			}

			// The child's property object acts as a patch over the rule; only its "entryentity" is
			// read afterwards.
			JsonNode ret = BpmnDiffUtil.applyPatch(condRuleStr, JSON.toJSONString(condPatch));

			List<Map> items = JSON
					.parseArray(SerializationUtils.toJsonString(ret.get("entryentity")), Map.class);

			// Copies the raw Map list into the typed list that getConditionItems expects.
			List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>(items.size());
			for (Map item : items) {
				conditions.add(item);
			}
			List<Map<String, Object>> conditionItems = ConditionalRuleHelper.getConditionItems(conditions);

			String tip = ConditionalRuleHelper.validateConditionItems(conditionItems);
			if (tip != null) {
				// Keyed by localized name, so two failing children with the same name leave only
				// the later message.
				result.put(entity.getName().getLocaleValue(), tip);
			}
		}

		return result;
	}

	/**
	 * Returns the first property object in the first matching shape that has "expression",
	 * "entryentity" and "type" keys and whose type equals the given type. It returns null if there
	 * are no childShapes or nothing matches.
	 */
	private JSONObject getConditionPatchNode(JSONObject node, String elementId, String type) {

		JSONArray childShapes = node.getJSONArray("childShapes");
		if (childShapes == null || childShapes.isEmpty()) {
			return null;
		}

		JSONObject child, properties, obj;
		Set<String> keys;
		Object value;
		int size = childShapes.size();
		for (int i = 0; i < size; i++) {
			child = childShapes.getJSONObject(i);
			if (!elementId.equals(child.getString("resourceId"))) {
				continue;
			}
			properties = child.getJSONObject("properties");
			keys = properties.keySet();
			for (String key : keys) {
				value = properties.get(key);
				if (!(value instanceof JSONObject)) {
					continue;
				}
				obj = (JSONObject) value;
				if (obj.containsKey("expression") && obj.containsKey("entryentity") && obj.containsKey("type")
						&& type.equals(obj.getString("type"))) {
					return obj;
				}
			}
		}

		return null;
	}
}
