package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.Artifact;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.TerminateEventDefinition;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * Converts one kind of element between the designer's JSON and the model. Reading a shape, the
 * element is made by the subclass and its properties are set by name (see
 * BpmnJsonConverterUtil.fillBean); writing it, its properties and extension attributes are written
 * back by name. Subclasses add what is particular to their element.
 */
public abstract class BaseBpmnJsonConverter extends StencilConstants {

	protected static final Log log = LogFactory.getLog(BaseBpmnJsonConverter.class);

	/** Nested values are written by their getters too, less those marked TransIgnore and the host's data rows. */
	protected static final ObjectMapper objectMapper = new ObjectMapper().setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
		@Override
		public boolean hasIgnoreMarker(AnnotatedMember m) {
			// The check is on the member's declared raw type, so a DynamicObject held in an
			// Object-typed member is still written. Jackson's own markers, such as JsonIgnore,
			// still apply through super.
			return m.hasAnnotation(TransIgnore.class) || DynamicObject.class.isAssignableFrom(m.getRawType()) || super.hasIgnoreMarker(m);
		}
	});

	/**
	 * Properties of the model objects that are structure, not settings, and never written.
	 */
	private static final Set<String> NOT_WRITTEN = new HashSet<String>(Arrays.asList("class", "id", "name", "documentation",
			"type", "style", "dynamic", "attributes", "extensionElements", "extensionAttributesImpl", "xmlRowNumber",
			"xmlColumnNumber", "incomingFlows", "outgoingFlows", "behavior", "parentContainer", "subProcess",
			"boundaryEvents", "flowElements", "flowElementList", "flowElementMap", "artifacts", "artifactList",
			"sourceFlowElement", "targetFlowElement", "icon", "attachedToRef", "datas"));

	/**
	 * These hold the values of the last convertToJson or convertToBpmnModel call, and reading sets
	 * only processor and model. One instance therefore converts one element at a time; sharing it
	 * between concurrent conversions would mix their state.
	 */
	protected ActivityProcessor processor;
	protected BpmnModel model;
	protected ObjectNode flowElementNode;
	protected double subProcessX;
	protected double subProcessY;
	protected ArrayNode shapesArrayNode;

	/**
	 * Writes the element as a shape into the shapes array, at its position in the model, less
	 * the position of its container.
	 */
	public void convertToJson(BaseElement baseElement, ActivityProcessor processor, BpmnModel model,
			FlowElementsContainer container, ArrayNode shapesArrayNode, double subProcessX, double subProcessY) {
		this.model = model;
		this.processor = processor;
		this.subProcessX = subProcessX;
		this.subProcessY = subProcessY;
		this.shapesArrayNode = shapesArrayNode;
		// A node with no graphic info is still written, at the position and size of a new
		// GraphicInfo.
		GraphicInfo graphicInfo = model.getGraphicInfo(baseElement.getId());
		if (graphicInfo == null) {
			graphicInfo = new GraphicInfo();
		}
		String stencilId = getStencilId(baseElement);
		// Bounds are relative to the enclosing sub process. For example, x 300, y 200, width 100
		// and height 80 inside a sub process at (250, 150) give upper left (50, 50) and lower
		// right (150, 130).
		flowElementNode = BpmnJsonConverterUtil.createChildShape(baseElement.getId(), stencilId,
				graphicInfo.getX() - subProcessX + graphicInfo.getWidth(), graphicInfo.getY() - subProcessY + graphicInfo.getHeight(),
				graphicInfo.getX() - subProcessX, graphicInfo.getY() - subProcessY);
		// The node is filled after it is added. The array holds the node itself, so the properties
		// and outgoing list set later show in it.
		shapesArrayNode.add(flowElementNode);

		ObjectNode propertiesNode = objectMapper.createObjectNode();
		// The id goes into the properties as well as the resource id. Reading drops this entry and
		// sets the id from the shape node.
		propertiesNode.put(PROPERTY_OVERRIDE_ID, baseElement.getId());
		if (baseElement instanceof FlowElement) {
			FlowElement flowElement = (FlowElement) baseElement;
			if (flowElement.getName() != null) {
				propertiesNode.put(PROPERTY_NAME, flowElement.getName());
			}
			if (flowElement.getDocumentation() != null) {
				propertiesNode.put(PROPERTY_DOCUMENTATION, flowElement.getDocumentation());
			}
			// Style is kept on the shape, not in the properties; convertJsonToElement reads it
			// back from there.
			if (flowElement.getStyle() != null) {
				flowElementNode.put(EDITOR_SHAPE_STYLE, flowElement.getStyle());
			}
		}
		// id, name, documentation and style are in NOT_WRITTEN, so this does not write them a
		// second time.
		convertElementToJson(propertiesNode, baseElement);
		flowElementNode.set(EDITOR_SHAPE_PROPERTIES, propertiesNode);

		// Sequence flows come first, then boundary events. Reading relies on this list: a boundary
		// event's attached node is the shape whose outgoing list holds the event's id.
		ArrayNode outgoingArrayNode = objectMapper.createArrayNode();
		if (baseElement instanceof FlowNode) {
			for (SequenceFlow sequenceFlow : ((FlowNode) baseElement).getOutgoingFlows()) {
				outgoingArrayNode.add(BpmnJsonConverterUtil.createResourceNode(sequenceFlow.getId()));
			}
		}
		if (baseElement instanceof Activity) {
			for (BoundaryEvent boundaryEvent : ((Activity) baseElement).getBoundaryEvents()) {
				outgoingArrayNode.add(BpmnJsonConverterUtil.createResourceNode(boundaryEvent.getId()));
			}
		}
		flowElementNode.set(EDITOR_OUTGOING, outgoingArrayNode);
	}

	/**
	 * Reads the shape into an element and adds it to its parent: the process, the sub process, or
	 * for a lane the lane's process (the lane keeps its id).
	 */
	public void convertToBpmnModel(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
			BaseElement parentElement, Map<String, JsonNode> shapeMap, BpmnModel bpmnModel) {
		// Only processor and model are set here; the position fields keep the values of any
		// earlier write.
		this.processor = processor;
		this.model = bpmnModel;
		BaseElement baseElement = convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		// An element that is neither a flow element nor an artifact is made but not added
		// anywhere.
		if (baseElement instanceof FlowElement) {
			FlowElement flowElement = (FlowElement) baseElement;
			// A flow element under a lane joins the lane's process and is listed by id in the
			// lane's flow references. Under any other parent it is not added.
			if (parentElement instanceof Process) {
				((Process) parentElement).addFlowElement(flowElement);
			} else if (parentElement instanceof SubProcess) {
				((SubProcess) parentElement).addFlowElement(flowElement);
			} else if (parentElement instanceof Lane) {
				Lane lane = (Lane) parentElement;
				lane.getFlowReferences().add(flowElement.getId());
				lane.getParentProcess().addFlowElement(flowElement);
			}
		} else if (baseElement instanceof Artifact) {
			// Artifacts under a lane go to the lane's process without a flow reference.
			if (parentElement instanceof Process) {
				((Process) parentElement).addArtifact((Artifact) baseElement);
			} else if (parentElement instanceof SubProcess) {
				((SubProcess) parentElement).addArtifact((Artifact) baseElement);
			} else if (parentElement instanceof Lane) {
				((Lane) parentElement).getParentProcess().addArtifact((Artifact) baseElement);
			}
		}
	}

	/**
	 * Registers with the main process each base data (IBaseData) of the element's settings, also in
	 * lists and nested settings, under the name of the property holding it, and each dynamic partial
	 * under its type (the property name its processor stores).
	 */
	private void addBaseDataAndPartials(BaseElement element, String key, Object value) {
		// A value that is both a partial and a base data is registered both ways. The key is the
		// name of the property holding it, and null for the element itself.
		if (value instanceof IDynamicPartial) {
			DynamicModelPartial partial = new DynamicModelPartial();
			partial.setPartial((IDynamicPartial) value);
			partial.setFlowElement(element);
			partial.setPartialPropertyName(((IDynamicPartial) value).getPartialType());
			model.getMainProcess().addDynamicModelPartial(partial);
		}
		if (value instanceof IBaseData) {
			BaseDataRecord record = new BaseDataRecord();
			record.setBaseData((IBaseData) value);
			record.setFlowElement(element);
			record.setKey(key);
			model.getMainProcess().addBaseDataRecord(record);
		}
		// Items of a collection are registered under the collection's property name.
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				addBaseDataAndPartials(element, key, item);
			}
		} else if (value == element || value instanceof BaseElement && !(value instanceof FlowElement)) {
			for (PropInfo prop : getModelProps(value)) {
				try {
					addBaseDataAndPartials(element, prop.getName(), PropertyUtils.getProperty(value, prop.getName()));
				} catch (Exception e) {
					log.debug(String.format("property %s of %s not read: %s", prop.getName(), value.getClass().getName(), e.getMessage()));
				}
			}
		}
	}

	/**
	 * Applies a JSON node to an existing element, as a dynamic flow does: the fields of the node
	 * (or of its "properties", and of an "extProps" in it) set the element's properties by name.
	 */
	public void parseJsonNode(String prefix, JsonNode jsonNode, BaseElement target, BaseElement element,
			Process process, Map<String, JsonNode> shapeMap) {
		// A null or non-object node changes nothing.
		if (jsonNode == null || !jsonNode.isObject()) {
			return;
		}
		JsonNode propertiesNode = jsonNode.get(EDITOR_SHAPE_PROPERTIES);
		// This works on a copy, so removing extProps leaves the caller's node as it was.
		ObjectNode values = ((ObjectNode) (propertiesNode != null && propertiesNode.isObject() ? propertiesNode : jsonNode)).deepCopy();
		JsonNode extProps = values.remove("extProps");
		BpmnJsonConverterUtil.fillBean(target, values);
		// extProps is applied second, so its fields win over same-named ones outside it.
		if (extProps != null && extProps.isObject()) {
			BpmnJsonConverterUtil.fillBean(target, extProps);
		}
	}

	/**
	 * The stencil id of the shape written for this element.
	 */
	protected abstract String getStencilId(BaseElement baseElement);

	/**
	 * The process whose list takes the default node macros of a node in the subprocess: the
	 * nearest enclosing process, found through any nested subprocesses. While the model is read a
	 * subprocess joins its container only after its own shapes, so then it is the model's process.
	 */
	protected Process getMacroProcess(SubProcess subProcess) {
		FlowElementsContainer container = subProcess.getParentContainer();
		while (container instanceof SubProcess) {
			container = ((SubProcess) container).getParentContainer();
		}
		if (container instanceof Process) {
			return (Process) container;
		}
		// Null only when the chain holds no process and no model has been set on this converter.
		return model == null ? null : model.getMainProcess();
	}

	/**
	 * The empty element for the shape; its settings are filled afterwards by name.
	 */
	protected abstract BaseElement newInstanceElement(JsonNode elementNode);

	/**
	 * Makes the element of the shape and sets its id, stencil type, style and the properties of
	 * the shape.
	 */
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		BaseElement element = newInstanceElement(elementNode);
		JsonNode propertiesNode = elementNode.get(EDITOR_SHAPE_PROPERTIES);
		if (propertiesNode != null && propertiesNode.isObject()) {
			ObjectNode values = ((ObjectNode) propertiesNode).deepCopy();
			// Removed so it neither sets a field nor becomes an extension attribute; the id is set
			// from the shape below.
			values.remove(PROPERTY_OVERRIDE_ID);
			BpmnJsonConverterUtil.fillBean(element, values);
		}
		// Set after fillBean, so the shape's id wins over any id field in the properties.
		element.setId(BpmnJsonConverterUtil.getElementId(elementNode));
		if (element instanceof FlowElement) {
			FlowElement flowElement = (FlowElement) element;
			// The stencil id is kept as the type; a boundary event without definitions is written
			// back under it.
			flowElement.setType(BpmnJsonConverterUtil.getStencilId(elementNode));
			JsonNode style = elementNode.get(EDITOR_SHAPE_STYLE);
			if (style != null && !style.isNull()) {
				flowElement.setStyle(style.asText());
			}
			JsonNode dynamic = elementNode.get("dynamic");
			// Only a JSON boolean sets dynamic; any other value leaves the element's default.
			if (dynamic != null && dynamic.isBoolean()) {
				flowElement.setDynamic(dynamic.booleanValue());
			}
		}
		// before the subclasses' compatibility steps, which look the partials up
		addBaseDataAndPartials(element, null, element);
		return element;
	}

	/**
	 * Writes the element's settings: its readable properties (structure left out) and its
	 * extension attributes.
	 */
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		// Attributes are written after the properties. An attribute of the same name replaces the
		// property value, and a dotted one adds to an object property named by its first part.
		parseElement(propertiesNode, baseElement, getModelProps(baseElement));
		for (List<ExtensionAttribute> attributes : baseElement.getAttributes().values()) {
			for (ExtensionAttribute attribute : attributes) {
				disposeExtensionAttribute(attribute, propertiesNode);
			}
		}
	}

	/**
	 * The properties of the object that are written: those with a getter not marked TransIgnore
	 * or JsonIgnore.
	 */
	protected List<PropInfo> getModelProps(Object object) {
		List<PropInfo> props = new ArrayList<PropInfo>();
		// Only the getter's annotations are checked, so TransIgnore or JsonIgnore on a field alone
		// does not skip it. Properties without a getter are skipped.
		for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(object)) {
			Method readMethod = descriptor.getReadMethod();
			if (readMethod == null || NOT_WRITTEN.contains(descriptor.getName())
					|| readMethod.getAnnotation(TransIgnore.class) != null || readMethod.getAnnotation(JsonIgnore.class) != null) {
				continue;
			}
			props.add(new PropInfo(descriptor.getName(), null));
		}
		return props;
	}

	/**
	 * Writes the named properties of the object; a value that cannot be written as JSON is left
	 * out.
	 */
	protected void parseElement(ObjectNode propNode, HasExtensionAttributes baseElement, List<PropInfo> modelProps) {
		for (PropInfo prop : modelProps) {
			try {
				Object value = PropertyUtils.getProperty(baseElement, prop.getName());
				// A null property is left out of the JSON rather than written as null.
				if (value == null) {
					continue;
				}
				JsonNode valueNode;
				// Condition rules are written through their own JSON text, not through their
				// getters.
				if (value instanceof ConditionalRuleEntity) {
					valueNode = objectMapper.readTree(ConditionalRuleConvertUtil.conditionalRuleToJson((ConditionalRuleEntity) value));
				} else {
					valueNode = objectMapper.valueToTree(value);
				}
				propNode.set(prop.getName(), valueNode);
			} catch (Exception e) {
				// A property that fails is logged at debug and left out; the rest are still
				// written.
				log.debug(String.format("property %s of %s not written: %s", prop.getName(), baseElement.getClass().getName(), e.getMessage()));
			}
		}
	}

	/**
	 * Writes an attribute back where it was read from: "service.extItf" as extItf of the object
	 * service.
	 */
	protected void disposeExtensionAttribute(ExtensionAttribute attribute, ObjectNode propertiesNode) {
		// The name is split on literal dots. "service.extItf" with value "x" becomes {"service":
		// {"extItf": "x"}}, and a name without a dot is written at the top.
		String[] path = attribute.getName().split("\\.");
		ObjectNode node = propertiesNode;
		for (int i = 0; i < path.length - 1; i++) {
			JsonNode child = node.get(path[i]);
			// A part that is missing, or that holds a non-object value, is replaced by a new
			// object.
			if (!(child instanceof ObjectNode)) {
				child = objectMapper.createObjectNode();
				node.set(path[i], child);
			}
			node = (ObjectNode) child;
		}
		// Values are always written as text, so an attribute read from a number comes back as a
		// string.
		node.put(path[path.length - 1], attribute.getValue());
	}

	protected JsonNode getProperty(String name, JsonNode objectNode) {
		return BpmnJsonConverterUtil.getProperty(name, objectNode);
	}

	protected String getPropertyValueAsString(String name, JsonNode objectNode) {
		return BpmnJsonConverterUtil.getPropertyValueAsString(name, objectNode);
	}

	protected String getValueAsString(String name, JsonNode objectNode) {
		return BpmnJsonConverterUtil.getValueAsString(name, objectNode);
	}

	/**
	 * Message settings of older designers were kept as they are now (inMsg, outMsg), so they are
	 * read with the other properties and nothing is left to convert here.
	 */
	protected void messageCompatible(JsonNode elementNode, BaseElement element, BaseElement rootElement) {
		// Nothing to convert.
	}

	protected void convertJsonToErrorDefinition(JsonNode objectNode, Event event) {
		ErrorEventDefinition eventDefinition = new ErrorEventDefinition();
		// Unlike message and signal, an error definition is added even when there is no error
		// code.
		eventDefinition.setErrorCode(getPropertyValueAsString(PROPERTY_ERRORREF, objectNode));
		event.getEventDefinitions().add(eventDefinition);
	}

	protected void convertJsonToMessageDefinition(JsonNode objectNode, Event event) {
		convertJsonToMessageDefinition(event, getPropertyValueAsString(PROPERTY_MESSAGEREF, objectNode));
	}

	/**
	 * An empty message reference adds no definition.
	 */
	protected void convertJsonToMessageDefinition(Event event, String messageRef) {
		if (messageRef != null && !messageRef.isEmpty()) {
			MessageEventDefinition eventDefinition = new MessageEventDefinition();
			eventDefinition.setMessageRef(messageRef);
			event.getEventDefinitions().add(eventDefinition);
		}
	}

	protected void convertJsonToSignalDefinition(JsonNode objectNode, Event event) {
		String signalRef = getPropertyValueAsString(PROPERTY_SIGNALREF, objectNode);
		if (signalRef != null && !signalRef.isEmpty()) {
			SignalEventDefinition eventDefinition = new SignalEventDefinition();
			eventDefinition.setSignalRef(signalRef);
			event.getEventDefinitions().add(eventDefinition);
		}
	}

	protected void convertJsonToTerminateDefinition(JsonNode objectNode, Event event) {
		TerminateEventDefinition eventDefinition = new TerminateEventDefinition();
		JsonNode terminateAll = getProperty(PROPERTY_TERMINATE_ALL, objectNode);
		// A missing property gives false.
		eventDefinition.setTerminateAll(terminateAll != null && terminateAll.asBoolean());
		event.getEventDefinitions().add(eventDefinition);
	}

	/**
	 * Writes the reference of the event's only definition.
	 */
	protected void addEventProperties(Event event, ObjectNode propertiesNode) {
		List<EventDefinition> eventDefinitions = event.getEventDefinitions();
		// With no definition, or with several, no reference is written.
		if (eventDefinitions.size() != 1) {
			return;
		}
		EventDefinition eventDefinition = eventDefinitions.get(0);
		if (eventDefinition instanceof ErrorEventDefinition) {
			putIfNotEmpty(propertiesNode, PROPERTY_ERRORREF, ((ErrorEventDefinition) eventDefinition).getErrorCode());
		} else if (eventDefinition instanceof SignalEventDefinition) {
			putIfNotEmpty(propertiesNode, PROPERTY_SIGNALREF, ((SignalEventDefinition) eventDefinition).getSignalRef());
		} else if (eventDefinition instanceof MessageEventDefinition) {
			putIfNotEmpty(propertiesNode, PROPERTY_MESSAGEREF, ((MessageEventDefinition) eventDefinition).getMessageRef());
		} else if (eventDefinition instanceof TerminateEventDefinition) {
			// terminateAll is written even when false; the other references are written only when
			// non-empty.
			propertiesNode.put(PROPERTY_TERMINATE_ALL, ((TerminateEventDefinition) eventDefinition).isTerminateAll());
		} else if (eventDefinition instanceof TimerEventDefinition) {
			TimerEventDefinition timerDefinition = (TimerEventDefinition) eventDefinition;
			// These are the names the boundary event converter reads the timer back from.
			putIfNotEmpty(propertiesNode, "timeDate", timerDefinition.getTimeDate());
			putIfNotEmpty(propertiesNode, "timeDuration", timerDefinition.getTimeDuration());
			putIfNotEmpty(propertiesNode, "timeCycle", timerDefinition.getTimeCycle());
		}
	}

	private void putIfNotEmpty(ObjectNode node, String name, String value) {
		if (value != null && !value.isEmpty()) {
			node.put(name, value);
		}
	}
}
