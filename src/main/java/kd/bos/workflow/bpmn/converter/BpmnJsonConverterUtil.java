/*
 * Turns the designer's JSON into model objects and back for process-level properties such as
 * messages, signals, data properties, listeners and condition rules, and builds the shape, bounds
 * and position nodes of a diagram. The core is convertValue, which converts a JSON node to a Java
 * type; for a bean it creates an instance and hands it to fillBean. fillBean matches each JSON
 * field to a field by name through ConvertField and calls convertValue again for its value, so
 * nested objects, lists and maps are filled by the same rules. JSON fields with no match become
 * extension attributes, flattened by path. A value that cannot be converted leaves its field
 * unchanged and is logged at debug level, and the remaining fields still load.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.field.ConvertField;
import kd.bos.workflow.bpmn.converter.util.JsonConverterUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventListener;
import kd.bos.workflow.bpmn.model.EventStartItem;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.HasExecutionListeners;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.bpmn.model.Message;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * Reading the designer's JSON into the model. Besides the helpers for the process properties, it
 * fills a model object from a JSON object by name: each JSON field goes to the field (or, for
 * entities, the property) of the same name, converted to its type; fields the object does not
 * have become extension attributes, named by their path ("service.extItf").
 */
public class BpmnJsonConverterUtil extends JsonConverterUtil {

	/**
	 * Used only to report fields that setField could not set.
	 */
	private static final Log log = LogFactory.getLog(BpmnJsonConverterUtil.class);

	// ------------------------------------------------------------------ shapes

	public static ObjectNode createChildShape(String id, String type, double lowerRightX, double lowerRightY,
			double upperLeftX, double upperLeftY) {
		// The shape gets only bounds, a resourceId and a stencil id; properties, outgoing
		// references and child shapes are left for the caller to add.
		ObjectNode shapeNode = objectMapper.createObjectNode();
		shapeNode.set("bounds", createBoundsNode(lowerRightX, lowerRightY, upperLeftX, upperLeftY));
		shapeNode.put("resourceId", id);
		ObjectNode stencilNode = objectMapper.createObjectNode();
		stencilNode.put("id", type);
		shapeNode.set("stencil", stencilNode);
		return shapeNode;
	}

	public static ObjectNode createBoundsNode(double lowerRightX, double lowerRightY, double upperLeftX, double upperLeftY) {
		ObjectNode boundsNode = objectMapper.createObjectNode();
		boundsNode.set("lowerRight", createPositionNode(lowerRightX, lowerRightY));
		boundsNode.set("upperLeft", createPositionNode(upperLeftX, upperLeftY));
		return boundsNode;
	}

	public static ObjectNode createPositionNode(double x, double y) {
		ObjectNode positionNode = objectMapper.createObjectNode();
		positionNode.put("x", x);
		positionNode.put("y", y);
		return positionNode;
	}

	public static ObjectNode createResourceNode(String id) {
		ObjectNode resourceNode = objectMapper.createObjectNode();
		resourceNode.put("resourceId", id);
		return resourceNode;
	}

	/**
	 * The id of the element that the flow of this resource id leaves: the shape whose outgoing
	 * list holds it, searched in nested shapes too.
	 */
	public static String lookForSourceRef(String flowId, JsonNode childShapesNode) {
		String sourceRef = null;
		if (childShapesNode != null) {
			for (JsonNode childNode : childShapesNode) {
				// A shape's own outgoing list is checked before its nested shapes.
				ArrayNode outgoingNode = (ArrayNode) childNode.get("outgoing");
				if (outgoingNode != null && outgoingNode.size() > 0) {
					for (JsonNode outgoingChildNode : outgoingNode) {
						JsonNode resourceNode = outgoingChildNode.get("resourceId");
						if (resourceNode != null && flowId.equals(resourceNode.asText())) {
							sourceRef = getElementId(childNode);
							break;
						}
					}
					if (sourceRef != null) {
						break;
					}
				}
				// A shape with no match, or with no outgoing list, is searched inside before the
				// next sibling, so the first match depth first wins. Example: shapes [A(outgoing
				// F1), B(children [C(outgoing F2)])] and flow F2: A fails, A has no children, B
				// has no outgoing list, so C's id is returned.
				sourceRef = lookForSourceRef(flowId, childNode.get("childShapes"));
				if (sourceRef != null) {
					break;
				}
			}
		}
		return sourceRef;
	}

	// ------------------------------------------------------------------ process properties

	/**
	 * The condition rule in the JSON (an object or its text); null when there is none.
	 */
	public static ConditionalRuleEntity convertJsonToCondition(JsonNode conditionNode) {
		JsonNode node = validateIfNodeIsTextual(conditionNode);
		// No rule is produced for null, missing, an empty object or array, or empty text; anything
		// else is passed on as its JSON text.
		if (node == null || node.isNull() || node.isMissingNode() || (node.isContainerNode() && node.size() == 0)
				|| (node.isTextual() && node.asText().isEmpty())) {
			return null;
		}
		return ConditionalRuleConvertUtil.jsonToConditionalRuleModel(node.toString());
	}

	public static AllowNextPersonSettingModel convertJsonToAllowNextPersonSettingModel(JsonNode node) {
		return convertJsonToBean(node, AllowNextPersonSettingModel.class);
	}

	/**
	 * The setting of older models, which only said whether the next person may be chosen.
	 */
	public static AllowNextPersonSettingModel convertJsonToAllowNextPersonSettingModel(boolean allowNextPerson) {
		// Example: true gives a model with allowNextPersonWhenMatch true and every other field at
		// its default.
		AllowNextPersonSettingModel model = new AllowNextPersonSettingModel();
		model.setAllowNextPersonWhenMatch(allowNextPerson);
		return model;
	}

	public static List<StartItem> convertJsonToStartItems(JsonNode node) {
		return convertJsonToList(node, StartItem.class);
	}

	public static List<EventStartItem> convertJsonToEventStartItems(JsonNode node) {
		return convertJsonToList(node, EventStartItem.class);
	}

	public static AfterAuditModel converJsonToAfterAuditModel(JsonNode node) {
		return convertJsonToBean(node, AfterAuditModel.class);
	}

	public static List<Variable> convertJsonToVariables(JsonNode node, BaseElement parent) {
		return convertJsonToList(node, Variable.class);
	}

	/**
	 * The data properties: each with an id, a name and a value.
	 */
	public static List<ValuedDataObject> convertJsonToDataProperties(JsonNode node, BaseElement parent) {
		JsonNode itemsNode = validateIfNodeIsTextual(node);
		// Accepts either the array itself or an object wrapping it under "items"; any other shape
		// gives an empty list.
		if (itemsNode != null && itemsNode.isObject() && itemsNode.get("items") != null) {
			itemsNode = itemsNode.get("items");
		}
		List<ValuedDataObject> dataObjects = new ArrayList<ValuedDataObject>();
		if (itemsNode != null && itemsNode.isArray()) {
			for (JsonNode item : itemsNode) {
				ValuedDataObject dataObject = new ValuedDataObject();
				dataObject.setId(getText(item, "dataproperty_id", "id"));
				dataObject.setName(getText(item, "dataproperty_name", "name"));
				// The prefixed names win over the plain ones, the same rule getText applies to id
				// and name.
				JsonNode value = item.get("dataproperty_value") != null ? item.get("dataproperty_value") : item.get("value");
				// Example: {"dataproperty_id":"d1","value":5} gives id d1, name null and the
				// Integer 5; a JSON null or absent value stays null.
				dataObject.setValue(value == null || value.isNull() ? null : objectMapper.convertValue(value, Object.class));
				dataObjects.add(dataObject);
			}
		}
		return dataObjects;
	}

	public static void convertDataPropertiesToJson(List<ValuedDataObject> dataObjects, ObjectNode propertiesNode) {
		// Written back with the prefixed names and wrapped in "items", one of the forms the reader
		// above accepts.
		ObjectNode dataPropertiesNode = objectMapper.createObjectNode();
		ArrayNode itemsNode = objectMapper.createArrayNode();
		for (ValuedDataObject dataObject : dataObjects) {
			ObjectNode propertyItemNode = objectMapper.createObjectNode();
			propertyItemNode.put("dataproperty_id", dataObject.getId());
			propertyItemNode.put("dataproperty_name", dataObject.getName());
			propertyItemNode.set("dataproperty_value", objectMapper.valueToTree(dataObject.getValue()));
			itemsNode.add(propertyItemNode);
		}
		dataPropertiesNode.set("items", itemsNode);
		propertiesNode.set("dataproperties", dataPropertiesNode);
	}

	/**
	 * The messages of the model ("messages": [{"id", "name"}]).
	 */
	public static void convertJsonToMessages(JsonNode modelNode, BpmnModel bpmnModel) {
		JsonNode messagesNode = validateIfNodeIsTextual(getProperty("messages", modelNode));
		if (messagesNode != null && messagesNode.isArray()) {
			for (JsonNode messageNode : messagesNode) {
				String id = getText(messageNode, "message_id", "id");
				// Entries without an id are skipped; name and itemRef may be null.
				if (id != null && !id.isEmpty()) {
					Message message = new Message();
					message.setId(id);
					message.setName(getText(messageNode, "message_name", "name"));
					message.setItemRef(getText(messageNode, "message_item_ref", "itemRef"));
					bpmnModel.addMessage(message);
				}
			}
		}
	}

	public static void convertMessagesToJson(BpmnModel model, ObjectNode propertiesNode) {
		// An empty list writes no "messages" property at all rather than an empty array; signals
		// below follow the same rule, but with the plain keys id, name and scope.
		if (model.getMessages().isEmpty()) {
			return;
		}
		ArrayNode messagesNode = objectMapper.createArrayNode();
		for (Message message : model.getMessages()) {
			ObjectNode messageNode = objectMapper.createObjectNode();
			messageNode.put("message_id", message.getId());
			messageNode.put("message_name", message.getName());
			messageNode.put("message_item_ref", message.getItemRef());
			messagesNode.add(messageNode);
		}
		propertiesNode.set("messages", messagesNode);
	}

	public static void convertSignalDefinitionsToJson(BpmnModel model, ObjectNode propertiesNode) {
		if (model.getSignals().isEmpty()) {
			return;
		}
		ArrayNode signalDefinitions = objectMapper.createArrayNode();
		for (Signal signal : model.getSignals()) {
			ObjectNode signalNode = objectMapper.createObjectNode();
			signalNode.put("id", signal.getId());
			signalNode.put("name", signal.getName());
			signalNode.put("scope", signal.getScope());
			signalDefinitions.add(signalNode);
		}
		propertiesNode.set("signaldefinitions", signalDefinitions);
	}

	/**
	 * The bill exception rules of the process ("billExceptionOp").
	 */
	public static void convertJsonToBillExceptionOperation(JsonNode modelNode, Process process, BpmnModel bpmnModel) {
		List<BillExceptionOp> ops = convertJsonToList(getProperty("billExceptionOp", modelNode), BillExceptionOp.class);
		// An absent or empty list leaves whatever the process already holds.
		if (!ops.isEmpty()) {
			process.setBillExceptionOp(ops);
		}
	}

	/**
	 * The listeners of an element: "executionlisteners" (or "tasklisteners" for task listeners),
	 * an array or an object holding it under the same name.
	 */
	public static void convertJsonToListeners(JsonNode objectNode, BaseElement element, boolean isTaskListener) {
		String propertyName = isTaskListener ? "tasklisteners" : "executionlisteners";
		JsonNode listenersNode = validateIfNodeIsTextual(getProperty(propertyName, objectNode));
		if (listenersNode != null && listenersNode.isObject()) {
			// Both {"executionlisteners":[...]} and
			// {"executionlisteners":{"executionListeners":[...]}} give the same list; the inner
			// key is camel-cased.
			listenersNode = listenersNode.get(isTaskListener ? "taskListeners" : "executionListeners");
		}
		List<ActivitiListener> listeners = convertJsonToList(listenersNode, ActivitiListener.class);
		if (listeners.isEmpty()) {
			return;
		}
		// With the flag set and an element that is not a UserTask, the listeners are added as
		// execution listeners if the element has them; otherwise they are dropped.
		if (isTaskListener && element instanceof UserTask) {
			((UserTask) element).getTaskListeners().addAll(listeners);
		} else if (element instanceof HasExecutionListeners) {
			HasExecutionListeners withListeners = (HasExecutionListeners) element;
			// The list may be null, so it is created first; listeners are appended, never
			// replaced.
			if (withListeners.getExecutionListeners() == null) {
				withListeners.setExecutionListeners(new ArrayList<ActivitiListener>());
			}
			withListeners.getExecutionListeners().addAll(listeners);
		}
	}

	public static void parseEventListeners(JsonNode listenersNode, Process process) {
		// Appended to the process's own list; an absent or non-array node adds nothing.
		process.getEventListeners().addAll(convertJsonToList(validateIfNodeIsTextual(listenersNode), EventListener.class));
	}

	/**
	 * Execution listeners the process declares for its nodes, besides the nodes' own; models
	 * keep none at process level, so the list is empty.
	 */
	public static List<ActivitiListener> getExecutionListenerFromProcess(FlowElement element) {
		return Collections.emptyList();
	}

	/**
	 * Task listeners the process declares for its tasks, besides the tasks' own; models keep none
	 * at process level, so the list is empty.
	 */
	public static List<ActivitiListener> getTaskListenerFromProcess(UserTask userTask) {
		return Collections.emptyList();
	}

	// ------------------------------------------------------------------ JSON to model objects

	public static <T> T convertJsonToBean(JsonNode node, Class<T> type) {
		// A null node or a value that does not fit gives null, which passes the cast.
		return type.cast(convertValue(validateIfNodeIsTextual(node), type));
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> convertJsonToList(JsonNode node, Class<T> type) {
		JsonNode arrayNode = validateIfNodeIsTextual(node);
		List<T> list = new ArrayList<T>();
		if (arrayNode != null && arrayNode.isArray()) {
			for (JsonNode item : arrayNode) {
				// Null items and items that do not fit are dropped, so the list can be shorter
				// than the array; the list itself is never null.
				Object value = convertValue(item, type);
				if (value != null) {
					list.add((T) value);
				}
			}
		}
		return list;
	}

	/**
	 * Sets the fields of the object from the JSON object. A field that cannot take its value is
	 * left as it is; a JSON field the object lacks becomes an extension attribute when the object
	 * has them.
	 */
	public static void fillBean(Object bean, JsonNode objectNode) {
		// The empty prefix turns on the field lookup for every top-level name.
		fillBean(bean, objectNode, "");
	}

	private static void fillBean(Object bean, JsonNode objectNode, String attributePrefix) {
		Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			String name = field.getKey();
			JsonNode value = field.getValue();
			// The field lookup runs only with an empty prefix; with any other prefix every JSON
			// field becomes an attribute.
			ConvertField convertField = attributePrefix.isEmpty() ? ConvertField.getConvertField(bean, name) : null;
			if (convertField != null && convertField.exist()) {
				// A field marked ignore is skipped and does not become an attribute either; an
				// unmatched name on an object without extension attributes is dropped.
				if (!convertField.isIgnore()) {
					setField(bean, convertField, value);
				}
			} else if (bean instanceof HasExtensionAttributes) {
				addAttributes((HasExtensionAttributes) bean, attributePrefix + name, value);
			}
		}
	}

	private static void setField(Object bean, ConvertField convertField, JsonNode value) {
		try {
			Type type = convertField.getGenericType();
			Object converted = convertValue(value, type);
			Class<?> rawType = rawClass(type);
			// A null result is not written into a primitive field, so the field keeps its value.
			// Example: an int field with "" keeps 0 instead of failing.
			if (converted == null && rawType != null && rawType.isPrimitive()) {
				return;
			}
			convertField.setValue(converted);
		} catch (Exception e) {
			log.debug(String.format("property %s of %s not converted: %s", convertField.getName(), bean.getClass().getName(), e.getMessage()));
		}
	}

	/**
	 * Objects are flattened into "path.name" attributes; arrays and values are kept as their
	 * text.
	 */
	private static void addAttributes(HasExtensionAttributes element, String name, JsonNode value) {
		// Null values add no attribute.
		if (value == null || value.isNull()) {
			return;
		}
		// Example: "service": {"extItf":"a","opts":{"x":1}} gives the attributes service.extItf =
		// a and service.opts.x = 1.
		if (value.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				addAttributes(element, name + "." + field.getKey(), field.getValue());
			}
			return;
		}
		kd.bos.workflow.bpmn.model.ExtensionAttribute attribute = new kd.bos.workflow.bpmn.model.ExtensionAttribute();
		attribute.setName(name);
		// Arrays are kept as their JSON text, so [1,2] becomes "[1,2]"; scalars keep their plain
		// text.
		attribute.setValue(value.isContainerNode() ? value.toString() : value.asText());
		element.addAttribute(attribute);
	}

	/**
	 * The JSON value converted to the type; null for JSON null or a value that does not fit.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertValue(JsonNode value, Type type) {
		if (value == null || value.isNull() || value.isMissingNode()) {
			return null;
		}
		Class<?> raw = rawClass(type);
		// Type variables, wildcards and Object give the plain Java value: a map, list, string,
		// number or boolean.
		if (raw == null || raw == Object.class) {
			return objectMapper.convertValue(value, Object.class);
		}
		if (JsonNode.class.isAssignableFrom(raw)) {
			// JsonNode targets get the same node instance back.
			return value;
		}
		if (raw == String.class) {
			// Example: 12 becomes "12", and {"a":1} becomes its JSON text.
			return value.isContainerNode() ? value.toString() : value.asText();
		}
		if (raw == boolean.class || raw == Boolean.class) {
			// Non-boolean nodes are parsed from their text, so "TRUE" gives true, while 1 and
			// "yes" give false.
			return value.isBoolean() ? value.booleanValue() : Boolean.parseBoolean(value.asText());
		}
		if (Number.class.isAssignableFrom(raw) || (raw.isPrimitive() && raw != char.class)) {
			// Boolean primitives are handled above, and char is left out here.
			return convertNumber(value, raw);
		}
		if (raw == Date.class) {
			// Dates come only from epoch milliseconds; a date given as text gives null.
			return value.isNumber() ? new Date(value.asLong()) : null;
		}
		if (raw.isEnum()) {
			String text = value.asText();
			// Empty text gives null; an unknown constant name throws IllegalArgumentException,
			// which setField catches but which reaches direct callers such as convertJsonToList.
			return text.isEmpty() ? null : Enum.valueOf((Class<Enum>) raw, text);
		}
		if (ILocaleString.class.isAssignableFrom(raw)) {
			LocaleString localeString = new LocaleString();
			// An object gives one entry per key, each with its value's text; any other value goes
			// to the single-text constructor.
			if (value.isObject()) {
				Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
				while (fields.hasNext()) {
					Map.Entry<String, JsonNode> field = fields.next();
					localeString.put(field.getKey(), field.getValue().asText());
				}
				return localeString;
			}
			return new LocaleString(value.asText());
		}
		if (ConditionalRuleEntity.class.isAssignableFrom(raw)) {
			// Condition rules follow convertJsonToCondition, including its null for empty forms.
			return convertJsonToCondition(value);
		}
		// Only text nodes go through validateIfNodeIsTextual; objects and arrays are used as they
		// are.
		JsonNode node = value.isTextual() ? validateIfNodeIsTextual(value) : value;
		if (Collection.class.isAssignableFrom(raw)) {
			if (!node.isArray()) {
				return null;
			}
			Type elementType = typeArgument(type, 0);
			// Sets keep JSON order and drop duplicates; every other collection type gets an
			// ArrayList. Example: List<String> from [1,null,"a"] gives ["1","a"].
			Collection<Object> collection = java.util.Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			for (JsonNode item : node) {
				Object converted = convertValue(item, elementType);
				if (converted != null) {
					collection.add(converted);
				}
			}
			return collection;
		}
		if (Map.class.isAssignableFrom(raw)) {
			if (!node.isObject()) {
				return null;
			}
			// Keys stay strings and null values are kept, unlike collection items. Example:
			// Map<String,Integer> from {"a":"3","b":null} gives {a=3, b=null}.
			Type valueType = typeArgument(type, 1);
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				map.put(field.getKey(), convertValue(field.getValue(), valueType));
			}
			return map;
		}
		// Anything else is treated as a bean and needs an object node; arrays and scalars give
		// null.
		if (!node.isObject()) {
			return null;
		}
		Object bean = newInstance(raw);
		if (bean == null) {
			// When no instance can be made, Jackson converts the node to the class itself.
			return objectMapper.convertValue(node, raw);
		}
		fillBean(bean, node);
		return bean;
	}

	private static Object convertNumber(JsonNode value, Class<?> raw) {
		// Numbers are read from their text, so "42" and 42 both work; blank text gives null, and
		// text that is not a number makes BigDecimal throw NumberFormatException.
		String text = value.asText();
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		BigDecimal number = new BigDecimal(text.trim());
		// Narrowing truncates or wraps: "3.9" gives the int 3, and 300 gives the byte 44.
		if (raw == int.class || raw == Integer.class) {
			return number.intValue();
		} else if (raw == long.class || raw == Long.class) {
			return number.longValue();
		} else if (raw == double.class || raw == Double.class) {
			return number.doubleValue();
		} else if (raw == float.class || raw == Float.class) {
			return number.floatValue();
		} else if (raw == short.class || raw == Short.class) {
			return number.shortValue();
		} else if (raw == byte.class || raw == Byte.class) {
			return number.byteValue();
		}
		// Any other Number type gets the BigDecimal itself.
		return number;
	}

	/**
	 * A new instance of the class, or of its implementation (the class of the same name with
	 * "Impl" after it) when it is an interface or abstract; null when there is none.
	 */
	private static Object newInstance(Class<?> raw) {
		Class<?> concrete = raw;
		// Example: for an abstract class Foo, FooImpl in the same package is loaded through Foo's
		// class loader.
		if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
			try {
				concrete = Class.forName(raw.getName() + "Impl", true, raw.getClassLoader());
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		try {
			// A class without a usable no-argument constructor, or whose constructor throws, gives
			// null.
			return concrete.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	private static Class<?> rawClass(Type type) {
		// A parameterized type gives its raw class; type variables, wildcards and generic arrays
		// give null, which convertValue treats like Object.
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return null;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
			// A missing argument, as in a raw List, gives Object, so the items become plain Java
			// values.
			if (arguments.length > index) {
				return arguments[index];
			}
		}
		return Object.class;
	}

	private static String getText(JsonNode node, String name, String otherName) {
		// A present but null first name returns null without trying the second name.
		JsonNode value = node.get(name) != null ? node.get(name) : node.get(otherName);
		return value == null || value.isNull() ? null : value.asText();
	}
}
