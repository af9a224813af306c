/*
 * Converts a process-model JSON patch into change-log parameter maps. getElementPathsByBpmnPatch
 * and getProcessPathsByBpmnPatch walk the patch's childShapes and top-level properties and emit
 * paths such as properties.group.field, expanding an object value only when its key is a group id
 * of the element's type. getParamsByPatch takes one such path with its old and new values and
 * builds a map with the element name and type, property and group metadata, and an add, delete or
 * replace operation. mergeBizGroupParams folds maps that share a business group into one replace
 * entry whose values are rendered through handleSpecial. Element types come from the domain model
 * for the process type, with fallback to extended models and inherited stencil types.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.property.semantic.Semanticizer;
import kd.bos.workflow.bpmn.model.property.semantic.SemanticizerFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;

public class ModelModifyLogUtils {

	private ModelModifyLogUtils() {
	}

	private static Log log = LogFactory.getLog(ModelModifyLogUtils.class);

	public static final String RESOURCE_ID = "resourceId";
	public static final String PATH = "path";
	public static final String PROPERTIES = "properties";
	public static final String CHILD_SHAPES = "childShapes";
	public static final String DIAGRAM = "Diagram";
	/**
	 * A child shape carrying this key at all, whatever its value, is reported as removed.
	 */
	public static final String ACTION = "_action_";
	public static final String REMOVE = "remove";
	public static final String ADD = "add";
	public static final String REPLACE = "replace";
	public static final String DELETE = "delete";
	public static final String FLOW_ELEMENT_ID = "flowElementId";
	public static final String FLOW_ELEMENT_NAME = "flowElementName";
	public static final String ELEMENT_TYPE = "elementType";
	public static final String ELEMENT_TYPE_NAME = "elementTypeName";
	public static final String PROPERTY = "property";
	public static final String PROPERTY_NAME = "propertyName";
	public static final String GROUP = "group";
	public static final String GROUP_NAME = "groupName";
	public static final String OLD_VALUE = "oldValue";
	public static final String NEW_VALUE = "newValue";
	public static final String REVISION = "revision";
	public static final String OPERATION = "operation";
	public static final String BIZGROUP = "bizGroup";
	public static final String BIZGROUP_NAME = "bizGroupName";
	public static final String DYNAMIC_CONFIG_SCHEME = "dynconfscheme";
	public static final String PROCESS_BATCH_SETTING = "batchSetting";
	public static final String EXPRESSION = "expression";
	/**
	 * Resource id that stands for the process itself rather than a flow element; both
	 * getParamsByPatch and getAllGroups map it to the DIAGRAM element type.
	 */
	public static final String NODE_1 = "node_1";

	/**
	 * Result keys are flowElementId, flowElementName and path, plus whatever getPropsInfo can
	 * resolve, plus operation and the raw old and new values.
	 */
	public static Map<String, Object> getParamsByPatch(String flowElementId, String oldVal, String newVal,
			String path, IModelModifyLog entity, BpmnModel bpmnModel, ModelModifyLogEntityManager manager) {
		Map<String, Object> params = new HashMap<String, Object>(15);
		Process process = bpmnModel.getMainProcess();

		String flowElementName = null;

		String elementType = null;
		// NODE_1 has no FlowElement, so its name is a localized resource label; any other id must
		// name a flow element of the main process for getType and getName to be reachable.
		if (NODE_1.equals(flowElementId)) {
			flowElementName = ResManager.loadKDString("流程", "ModelModifyLogUtils_0", "bos-wf-engine", new Object[0]);
			elementType = DIAGRAM;
		} else {
			FlowElement element = process.getFlowElement(flowElementId);
			elementType = element.getType();
			flowElementName = element.getName();
		}

		params.put(FLOW_ELEMENT_ID, flowElementId);
		params.put(FLOW_ELEMENT_NAME, flowElementName);

		// The property key is the third segment if present, else the second:
		// "properties.grp.field" gives "field", "properties.name" gives "name", and a path with no
		// dot leaves prop null so no property can match.
		String[] props = path.split("\\.");
		String prop = null;
		if (props.length > 2) {
			prop = props[2];
		} else if (props.length > 1) {
			prop = props[1];
		}

		getPropsInfo(prop, params, elementType, process);

		params.put(PATH, path);

		String operation = null;

		// Example: old "[]" and new "x" gives add; old "x" and new "" gives delete; both empty, or
		// both non-empty, gives replace.
		if (isEmptyForBatch(oldVal) && !isEmptyForBatch(newVal)) {
			operation = ADD;
		} else if (isEmptyForBatch(newVal) && !isEmptyForBatch(oldVal)) {
			operation = DELETE;
		} else {
			operation = REPLACE;
		}

		params.put(OPERATION, operation);

		// 这里只是存储值，具体格式化在具体修改记录元素中进行
		params.put(OLD_VALUE, oldVal);
		params.put(NEW_VALUE, newVal);

		return params;
	}

	/**
	 * Treats "[]" like an empty value, so an empty JSON list is not reported as a real old or new
	 * value.
	 */
	private static boolean isEmptyForBatch(String value) {
		return WfUtils.isEmpty(value) || "[]".equals(value);
	}

	/**
	 * Fills result only when the element type resolves; otherwise only a debug line is logged and
	 * the map gets no property, elementType or elementTypeName entries.
	 */
	private static void getPropsInfo(String prop, Map<String, Object> result, String type, Process process) {
		String modelType = GraphCodecUtils.getModelTypeByProcessType(process.getProcessType());
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
		ElementType elementType = getElementType(modelType, domainModelType, type);

		List<Property> properties = null;

		if (elementType != null) {
			properties = elementType.getProperties();

			// The raw property key is stored even when no Property matches, in which case
			// propertyName and the group keys stay absent.
			result.put(PROPERTY, prop);
			for (Property property : properties) {
				if (prop != null && prop.equals(property.getPropertyName())) {
					putPropInfo(result, property);
					break;
				}
			}

			result.put(ELEMENT_TYPE, type);
			result.put(ELEMENT_TYPE_NAME, elementType.getName());
		} else {
			log.debug(String.format("ElementType is null! %s ", type));
		}
	}

	/**
	 * Copies the property's display name, business group from its editor map, and group id and
	 * name into result, using fallbacks when the group is blank.
	 */
	private static void putPropInfo(Map<String, Object> result, Property property) {
		ILocaleString propName = property.getName();
		result.put(PROPERTY_NAME, propName);
		String bizGourp = null;
		String bizGourpName = null;
		Map<String, Object> editor = property.getEditor();
		if (editor != null) {
			bizGourp = editor.get(BIZGROUP) == null ? null : (String) editor.get(BIZGROUP);
			result.put(BIZGROUP, bizGourp);

			bizGourpName = editor.get(BIZGROUP_NAME) == null ? null : (String) editor.get(BIZGROUP_NAME);
			// Stored as a LocaleString because mergeBizGroupParams reads bizGroupName back as
			// ILocaleString.
			result.put(BIZGROUP_NAME, new LocaleString(bizGourpName));
		}

		String groupId = property.getGroupId();
		ILocaleString groupName = property.getGroup();
		// Group falls back from group id to business group to the property name; with no group id
		// and bizGroup "x" the group is "x".
		if (WfUtils.isNotEmpty(groupId)) {
			result.put(GROUP, groupId);
		} else {
			// 如果还是没有group，则用bizGroup种类
			result.put(GROUP, WfUtils.isNotEmpty(bizGourp) ? bizGourp : property.getPropertyName());
		}

		// With the fallback, groupName can hold either an ILocaleString or a plain String,
		// depending on which source was used.
		if (WfUtils.isNotEmpty(groupName)) {
			result.put(GROUP_NAME, groupName);
		} else {
			// 如果还是没有group，则用bizGroup种类
			result.put(GROUP_NAME, WfUtils.isNotEmpty(bizGourpName) ? bizGourpName : propName);
		}
	}

	/**
	 * Returns the element type from the process's domain model; otherwise, for an extended stencil
	 * type, scans each semicolon-separated model id registered as an extension of WorkflowModel;
	 * otherwise retries with the inherited stencil type.
	 */
	private static ElementType getElementType(String modelType, DomainModelType domainModelType, String type) {
		if (WfUtils.isEmpty(modelType) || WfUtils.isEmpty(type)) {
			return null;
		}

		if (domainModelType == null) {
			log.debug(String.format("DomainType %s not exists ", modelType));
			return null;
		}

		ElementType elementType = domainModelType.getElementType(type);
		if (elementType != null) {
			return elementType;
		} else if (ModelConfigUtil.getAllExtendedStencilTypes().contains(type)) {
			String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
			if (extModel != null) {
				String[] modelIds = extModel.split(";");
				for (String modelId : modelIds) {
					DomainModelType domainModel = GraphCodecUtils.getDomainType(modelId);
					elementType = domainModel.getElementType(type);
					if (elementType != null) {
						return elementType;
					}
				}
			}
		}

		// Recursion ends once the inherited type comes back empty, which the first check turns
		// into null.
		String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(type);
		return getElementType(modelType, domainModelType, parentType);
	}

	/**
	 * Renders a stored value for display: empty, "null" and "[]" become null, "true" and "false"
	 * become localized switch labels, values whose path has a Semanticizer are converted by it,
	 * and anything else is returned unchanged.
	 */
	public static String handleSpecial(String path, String elementType, String value) {
		if (value == null || "".equals(value) || "null".equals(value) || "[]".equals(value)) {
			return null;
		}
		if ("true".equals(value)) {
			return ResManager.loadKDString("开", "ModelModifyLogUtils_1", "bos-wf-engine", new Object[0]);
		}
		if ("false".equals(value)) {
			return ResManager.loadKDString("关", "ModelModifyLogUtils_2", "bos-wf-engine", new Object[0]);
		}

		// The converter is chosen by the full property path, and the element type is passed so it
		// can interpret the value for that node kind.
		Semanticizer semanticizer = SemanticizerFactory.createSemanticizer(path);
		if (semanticizer != null) {
			return semanticizer.convert(value, elementType);
		}

		return value;
	}

	/**
	 * Each result map holds resourceId and either _action_ set to remove or a property path; a
	 * patch without a childShapes array yields an empty, mutable list.
	 */
	public static List<Map<String, String>> getElementPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
		List<Map<String, String>> result = new ArrayList<>();

		JsonNode childShapes = bpmnPatch.get(CHILD_SHAPES);
		if (childShapes == null || !childShapes.isArray()) {
			return result;
		}
		Iterator<JsonNode> childShapesIt = childShapes.iterator();
		while (childShapesIt.hasNext()) {
			JsonNode childShapeNode = childShapesIt.next();
			// Every child shape must carry resourceId, since its text is read without a null
			// check.
			String resourceId = childShapeNode.get(RESOURCE_ID).asText();

			// 节点或连接线被删除的情况
			JsonNode actionNode = childShapeNode.get(ACTION);
			// A removed shape contributes one entry and its properties are not examined.
			if (actionNode != null) {
				Map<String, String> resultMap = new HashMap<>();
				resultMap.put(RESOURCE_ID, resourceId);
				resultMap.put(ACTION, REMOVE);
				result.add(resultMap);
				continue;
			}

			JsonNode propertiesNode = childShapeNode.get(PROPERTIES);
			if (propertiesNode == null) {
				continue;
			}

			Iterator<Map.Entry<String, JsonNode>> propertiesIt = propertiesNode.fields();
			while (propertiesIt.hasNext()) {
				Map.Entry<String, JsonNode> propertyEntry0 = propertiesIt.next();
				String path0 = propertyEntry0.getKey();
				JsonNode propertyNode0 = propertyEntry0.getValue();
				// Looked up again for each property, though it depends only on resourceId.
				List<String> groups = getAllGroups(bpmnModel, resourceId);
				// Example: properties {"grp":{"a":1,"b":2},"name":"x"} where grp is a group id
				// gives properties.grp.a, properties.grp.b and properties.name; an object under a
				// non-group key is reported as one path.
				if (propertyNode0.isObject() && groups.contains(path0)) {
					Iterator<String> it = propertyNode0.fieldNames();
					while (it.hasNext()) {
						String path1 = it.next();
						StringBuilder path = new StringBuilder();
						path.append(PROPERTIES).append(".").append(path0).append(".").append(path1);
						Map<String, String> resultMap = new HashMap<>();
						resultMap.put(RESOURCE_ID, resourceId);
						resultMap.put(PATH, path.toString());
						result.add(resultMap);
					}
				} else {
					StringBuilder path = new StringBuilder();
					path.append(PROPERTIES).append(".").append(path0);
					Map<String, String> resultMap = new HashMap<>();
					resultMap.put(RESOURCE_ID, resourceId);
					resultMap.put(PATH, path.toString());
					result.add(resultMap);
				}
			}

		}

		return result;

	}

	/**
	 * Same expansion as for child shapes, applied to the patch's own properties with NODE_1
	 * groups; returns plain path strings, and an immutable empty list when the patch has no
	 * properties.
	 */
	public static List<String> getProcessPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
		List<String> result = new ArrayList<>();
		JsonNode propertiesNode = bpmnPatch.get(PROPERTIES);
		if (propertiesNode == null) {
			return Collections.emptyList();
		} else {
			Iterator<Map.Entry<String, JsonNode>> propertiesIt = propertiesNode.fields();
			while (propertiesIt.hasNext()) {
				Map.Entry<String, JsonNode> propertyEntry0 = propertiesIt.next();
				String path0 = propertyEntry0.getKey();
				JsonNode propertyNode0 = propertyEntry0.getValue();
				List<String> groups = getAllGroups(bpmnModel, NODE_1);
				if (propertyNode0.isObject() && groups.contains(path0)) {
					Iterator<String> it = propertyNode0.fieldNames();
					while (it.hasNext()) {
						String path1 = it.next();
						StringBuilder path = new StringBuilder();
						path.append(PROPERTIES).append(".").append(path0).append(".").append(path1);
						result.add(path.toString());
					}
				} else {
					StringBuilder path = new StringBuilder();
					path.append(PROPERTIES).append(".").append(path0);
					result.add(path.toString());
				}
			}
			return result;
		}
	}

	/**
	 * Collects the non-empty group ids of the element type's properties, keeping duplicates; an
	 * unknown id other than NODE_1 leaves type null and yields an empty list.
	 */
	private static List<String> getAllGroups(BpmnModel bpmnModel, String resourceId) {
		List<String> groups = new ArrayList<>();

		Process process = bpmnModel.getMainProcess();
		FlowElement element = process.getFlowElement(resourceId);
		String type = null;
		if (element != null) {
			type = element.getType();
		} else if (resourceId.equals(NODE_1)) {
			type = DIAGRAM;
		}

		String modelType = GraphCodecUtils.getModelTypeByProcessType(process.getProcessType());
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
		ElementType elementType = getElementType(modelType, domainModelType, type);

		List<Property> properties = null;

		if (elementType != null) {
			properties = elementType.getProperties();
		}

		// The empty result is immutable, unlike the list built below.
		if (WfUtils.isEmptyForCollection(properties)) {
			return Collections.emptyList();
		}

		for (Property property : properties) {
			String groupId = property.getGroupId();
			if (WfUtils.isNotEmpty(groupId)) {
				groups.add(groupId);
			}
		}
		return groups;
	}

	/**
	 * Returns the text of the expression field, or null when the node or the field is absent.
	 */
	public static String getRuleExpression(JsonNode ruleNode) {
		// 确保规则结构完整
		String ruleExpression = null;
		if (ruleNode != null && ruleNode.get(EXPRESSION) != null) {
			ruleExpression = ruleNode.get(EXPRESSION).asText();
		}
		return ruleExpression;
	}

	/**
	 * Only JSON objects and arrays count: "123" or "\"a\"" parse but return false, and any parse
	 * failure returns false.
	 */
	public static boolean isJsonStr(String str) {
		Object obj = null;
		try {
			obj = JSON.parse(str);
		} catch (Exception e) {
			return false;
		}

		return obj instanceof JSONObject || obj instanceof JSONArray;
	}

	/**
	 * description: 合并具有相同bizGroups的参数<br>
	 */
	public static List<Map<String, Object>> mergeBizGroupParams(Map<String, Set<Map<String, Object>>> bizGroups) {
		// An empty or null input map gives an immutable empty list.
		if (WfUtils.isEmptyForMap(bizGroups)) {
			return Collections.emptyList();
		}

		List<Map<String, Object>> result = new ArrayList<>(16);

		for (Map.Entry<String, Set<Map<String, Object>>> entry : bizGroups.entrySet()) {
			// An empty set leaves mergedMap null, and that null is still added to the result.
			Set<Map<String, Object>> groupSet = entry.getValue();
			String bizGroup = null;
			ILocaleString bizGroupName = null;
			StringBuilder oldValueBuilder = new StringBuilder();
			StringBuilder newValueBuilder = new StringBuilder();
			Map<String, Object> mergedMap = null;
			int index = 0;
			// Which param becomes the merged map depends on the set's iteration order.
			for (Map<String, Object> param : groupSet) {
				Object propertyNameObj = param.get(PROPERTY_NAME);
				ILocaleString propertyName = propertyNameObj != null ? (ILocaleString) propertyNameObj : null;
				Object oldValueObj = param.get(OLD_VALUE);
				String oldValue = oldValueObj != null ? (String) oldValueObj : null;

				Object newValueObj = param.get(NEW_VALUE);
				String newValue = newValueObj != null ? (String) newValueObj : null;

				Object pathObj = param.get(PATH);
				String path = pathObj != null ? (String) pathObj : null;

				Object elementTypeObj = param.get(ELEMENT_TYPE);
				String elementType = elementTypeObj != null ? (String) elementTypeObj : null;

				// Values pass through handleSpecial before joining, so booleans and semanticized
				// values appear in display form.
				oldValue = handleSpecial(path, elementType, oldValue);
				newValue = handleSpecial(path, elementType, newValue);

				// Each property adds one line "name：value\n"; a value that handleSpecial nulls is
				// appended as the text "null", e.g. "Timeout：null\n".
				oldValueBuilder.append(propertyName).append("：").append(oldValue).append("\n");
				newValueBuilder.append(propertyName).append("：").append(newValue).append("\n");
				if (index == 0) {
					// The first param map itself is reused and updated in place, so the caller's
					// map sees the merged values.
					mergedMap = param;
					bizGroup = (String) param.get(BIZGROUP);
					bizGroupName = (ILocaleString) param.get(BIZGROUP_NAME);
				}
				index++;
			}
			if (mergedMap != null) {
				mergedMap.put(OLD_VALUE, oldValueBuilder.toString());
				mergedMap.put(NEW_VALUE, newValueBuilder.toString());
				// The merged entry is always a replace, whatever operations the individual params
				// had.
				mergedMap.put(OPERATION, REPLACE);
			}

			result.add(mergedMap);
		}

		return result;
	}

}
