/*
 * Turns workflow model elements into dom4j mxCell elements for a graph editor, and sets up
 * elements newly dropped onto the canvas. Encoding writes id, label, style, type, parent and an
 * edge or vertex marker on the cell. It then adds geometry through the codec registered for
 * GraphicInfo, and writes configured properties and the element's extra data into nested Object
 * and Array children. When a flowchart is being viewed, labels and styles change with the run
 * state held in GraphCodecContext. Initialisation assigns number, id, style, geometry and default
 * property values, and links a new node or flow to the last element of the main process.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.model.ElementValueContext;
import kd.bos.workflow.bpmn.graph.model.GraphPoint;
import kd.bos.workflow.bpmn.graph.model.IValueContext;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class GraphCellCodec extends GraphObjectCodec {
	protected static Log logger = LogFactory.getLog(GraphCellCodec.class);

	/**
	 * When edge equals 1 the cell is written and laid out as an edge; any other value makes it a
	 * vertex carrying the vertex value, so subclasses for connectors set edge to 1.
	 */
	protected int vertex = 1;
	protected int edge = 0;
	/**
	 * The first %s is the base type and the second the element type. With base "bpmn" and type
	 * "UserTask" the style starts "shape=ierp.bpmn.UserTask;" followed by the default vertex
	 * style, and getStyle later adds a state suffix to that shape name.
	 */
	protected String styleTpl = "shape=ierp.%s.%s;" + GraphCodecConstants.DEFAULT_VERTEX_STYLE;
	/**
	 * Default connection points, used by findFreeConnectPoints when no preferred points are given.
	 */
	protected List<GraphPoint> connectPoints = new ArrayList<>();

	// 公共属性
	private static final String STYLE = "style";
	// 名值对模式，不支持Map，需要用Object替代
	protected static final String OBJECT = "Object";
	// 值列表模式（List、Array）
	private static final String ARRAY = "Array";

	/**
	 * The four points are the midpoints of the right, left, top and bottom sides, given as
	 * fractions of the cell's width and height; findFreeConnectPoints returns free points in this
	 * order.
	 */
	public GraphCellCodec() {
		super("mxCell");
		connectPoints.add(new GraphPoint("1", "0.5"));
		connectPoints.add(new GraphPoint("0", "0.5"));
		connectPoints.add(new GraphPoint("0.5", "0"));
		connectPoints.add(new GraphPoint("0.5", "1"));
	}

	/**
	 * Sets the context's current node first, because isIgnore compares TransIgnore adapters
	 * against it while properties are reflected; the cast means obj must be a BaseElement.
	 * Properties are written only when the context asks for them, while extra data is written
	 * regardless and merged into that same properties child.
	 */
	@Override
	protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element elm = (Element) node;
			ctx.setCurrentNode((BaseElement) obj);
			setCellCommonAttributes(ctx, elm, obj);
			encodeGeometry(ctx, elm, obj);
			if (ctx.isCodecProperties()) {
				encodeProperties(ctx, elm, obj);
			}
			encodeData(ctx, elm, obj);
		}
	}

	/**
	 * After the parent's encoding, adds style, type, group and the edge or vertex marker, then
	 * encodes properties without checking the context flag that encodeObject honours.
	 */
	@Override
	protected void encodeFlowElement(GraphCodecContext ctx, BaseElement baseElement, Node node) {
		super.encodeFlowElement(ctx, baseElement, node);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element elm = (Element) node;
			if (baseElement instanceof FlowElement) {
				elm.addAttribute(STYLE, ((FlowElement)baseElement).getStyle());
			}
			elm.addAttribute("type", this.getType(baseElement));
			elm.addAttribute("group", this.getGroup());
			if (edge == 1) {
				elm.addAttribute("edge", Integer.toString(edge));
			} else {
				elm.addAttribute("vertex", Integer.toString(vertex));
			}
			encodeProperties(ctx, elm, baseElement);
		}
	}

	/**
	 * In a configuration scheme the original style gets the lock style appended; otherwise the
	 * state-dependent style is used with any lock style text removed. Only vertices get the
	 * show-records flag, which is true when the node was traversed and not skipped, is current, or
	 * was canceled.
	 */
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object obj) {
		Element elm = (Element) node;
		String id = getId(obj);
		elm.addAttribute("id", id);
        elm.addAttribute("value", getName(obj, ctx));
        if (ctx.isConfigScheme()) {
    		elm.addAttribute(STYLE, getLockedStyle(getOriginalStyle(obj, ctx)));
        } else {
    		String style = getStyle(obj, ctx);
    		if (style != null && style.indexOf(GraphCodecConstants.CELL_LOCK_STYLE) > -1) {
    			style = style.replaceAll(GraphCodecConstants.CELL_LOCK_STYLE, "");
    		}
    		elm.addAttribute(STYLE, style);
        }
		elm.addAttribute("type", this.getType(obj));
		elm.addAttribute("parent", this.getParentContainerId(ctx, obj));
		if (edge == 1) {
			elm.addAttribute("edge", Integer.toString(edge));
		} else {
			elm.addAttribute("vertex", Integer.toString(vertex));
			// For example, a node that is both traversed and in the skip set gets "false" unless
			// it is also current or canceled.
			if ((ctx.getTraversedNodeIds().contains(id) && !ctx.getSkipNodeIds().contains(id))
					|| ctx.getCurrentNodeIds().contains(id)
					|| ctx.getCanceledNodeIds().contains(id)) {
				elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "true");
			} else {
				elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
			}
		}
	}

	/**
	 * Appends the lock style once. A style already containing it is returned unchanged; otherwise
	 * a ";" separator is inserted only when missing, so "a=1" and "a=1;" both end as "a=1;"
	 * followed by the lock style. The style must be non-null, which getOriginalStyle provides.
	 */
	protected String getLockedStyle(String style) {
		if (style.indexOf(GraphCodecConstants.CELL_LOCK_STYLE) > -1) {
			return style;
		} else {
			if (style.endsWith(";")) {
				return String.format("%s%s", style, GraphCodecConstants.CELL_LOCK_STYLE);
			} else {
				return String.format("%s;%s", style, GraphCodecConstants.CELL_LOCK_STYLE);
			}
		}
	}

	/**
	 * Edges read a list of waypoints from the flow location map and vertices read one bound from
	 * the location map, both by element id; a missing entry passes null to the geometry codec.
	 */
	protected void encodeGeometry(GraphCodecContext ctx, Node node, Object obj) {
		if (edge == 1) {
			List<GraphicInfo> graphics = ctx.getModel().getFlowLocationMap().get(getId(obj));
			appendGeometry(ctx, node, graphics);
		} else {
			GraphicInfo graphic = ctx.getModel().getLocationMap().get(getId(obj));
			appendGeometry(ctx, node, graphic);
		}
	}

	/**
	 * 将对象属性编码进编码
	 */
	protected void encodeProperties(GraphCodecContext ctx, Node node, Object obj) {
		// Property definitions come from the model type and element type, and all of them go into
		// one Object child. Its as="properties" is added after the loop so it sits after the
		// property attributes. Any failure is only logged, leaving the cell with partial or no
		// properties instead of stopping the whole encoding.
		try {
			List<Property> properties = GraphCodecUtils.getNodeProperties(ctx.getModelType(), getType(obj));
			if (properties != null && !properties.isEmpty()) {
				Element object = ((Element) node).addElement(OBJECT);
				for (Property prop : properties) {
					encodeProperty(ctx, node, prop, obj, object);
				}
				object.addAttribute("as", "properties");
			}
		} catch (Exception e) {
			logger.error(String.format("BpmnModel转Graph Xml出错！ %s", e.getMessage()), e);
		}
	}

	/**
	 * 将对象属性编码进编码
	 */
	protected void encodeProperty(GraphCodecContext ctx, Node node, Property prop, Object obj, Element properties) {
		// Properties whose group is null or "base" become attributes on the properties element
		// itself. Others go into a nested Object whose "as" names the group. Null values produce
		// nothing.
		try {
			String groupId = null;
			String propName = null;
			boolean isGroupProp = false;
			Element group = null;
			propName = prop.getPropertyName();
			groupId = prop.getGroupId();
			isGroupProp = groupId != null && !"base".equals(groupId);
			Object value = getPropertyValue(obj, prop, isGroupProp);
			if (GraphCodecUtils.isNull(value)) {
				return;
			}
			if (isGroupProp) {
				// A group is found by its "as" attribute, which is written right after its first
				// property, so later properties of the same group land in the same Object.
				group = (Element) properties.selectSingleNode(OBJECT + "[@as='" + groupId + "']");
				if (group == null) {
					group = properties.addElement(OBJECT);
				}
				addPropNode(ctx, group, value, prop.getPropertyName());
				// 保持as属性在后面
				Attribute as = group.attribute("as");
				if (as != null) {
					group.remove(as);
					group.add(as);
				} else {
					group.addAttribute("as", groupId);
				}
			} else {
				addPropNode(ctx, properties, value, propName);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}
	
	/**
	 * 对象属性编码进编码
	 */
	protected void encodeData(GraphCodecContext ctx, Element elm, Object obj) {
		// Entries of the element's data map are written into the properties child, which is
		// created when encodeProperties produced none. Each entry goes through addPropNode, so a
		// simple value becomes an attribute named by its key, and collections or beans become
		// nested elements.
		if (obj instanceof FlowElement) {
			FlowElement flowElement = (FlowElement) obj;
			Map<String, Object> datas = flowElement.getDatas();
			if (datas == null || datas.isEmpty()) {
				return;
			}
			// encodeProperties writes <Object as="properties">, so that child is found through its
			// "as" attribute and reused.
			Element propsElement = (Element) elm.selectSingleNode(OBJECT + "[@as='properties']");
			if (propsElement == null) {
				propsElement = elm.addElement(OBJECT);
				propsElement.addAttribute("as", "properties");
			}
			for(Map.Entry<String, Object> entry : datas.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				addPropNode(ctx, propsElement, value, key);
			}
		}
	}

	/**
	 * 获取对象属性值
	 */
	protected Object getPropertyValue(Object obj, Property prop, boolean isGroupProp) {
		// A group property is read first by the dotted path, e.g. group "timeout" and property
		// "limit" give "timeout.limit". When that yields nothing and needFindInGroup allows it,
		// the plain name is tried on the object itself. Exceptions are wrapped in KDException.
		try {
			String propName = prop.getPropertyName();
			String propKey = isGroupProp ? prop.getGroupId() + "." + propName : propName;
			Object value = GraphCodecUtils.safeGetPropertyValue(obj, propKey);
			if (!GraphCodecUtils.isNull(value)) {
				return value;
			}
			if (isGroupProp && needFindInGroup(prop, obj)) {
				value = GraphCodecUtils.safeGetPropertyValue(obj, propName);
				if (!GraphCodecUtils.isNull(value)) {
					return value;
				}
			}
			return null;
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * Returns true in this class, so the plain-name fallback applies to every group property;
	 * subclasses can override it to restrict the fallback.
	 */
	protected boolean needFindInGroup(Property prop, Object obj) {
		return true;
	}

	/**
	 * 编码对象属性为建值对或单值
	 */
	protected void addPropNode(GraphCodecContext ctx, Element node, Object obj, String propName) {
		// A named value of a base data type becomes an attribute, and an unnamed base value inside
		// an Array element becomes an add child with a value attribute. Everything else is handed
		// to addReferPropNode for nesting. For example, a list ["a","b"] named "ids", with strings
		// counting as base types, ends as an Array with two add children and as="ids".
		try {
			if (obj == null) {
				return;
			}
			if (propName != null && GraphCodecUtils.isBaseDataType(obj.getClass())) {
				String value = obj.toString();
				node.addAttribute(propName, value);
			} else if (ARRAY.equalsIgnoreCase(node.getName()) && GraphCodecUtils.isBaseDataType(obj.getClass())) {
				Element object = node.addElement("add");
				object.addAttribute("value", String.valueOf(obj));
			} else {
				addReferPropNode(ctx, node, obj, propName);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * List, Map and Object[] are encoded by their items or entries; any other object is
	 * introspected as a bean by addObjectNode.
	 */
	protected void addReferPropNode(GraphCodecContext ctx, Element node, Object obj, String propName) {
		try {
			if (obj instanceof List) {
				addListNode(ctx, node, (List<Object>) obj, propName);
			} else if (obj instanceof Map) {
				addMapNode(ctx, node, (Map<String, Object>) obj, propName);
			} else if (obj instanceof Object[]) {
				addArrayNode(ctx, node, (Object[]) obj, propName);
			} else {
				addObjectNode(ctx, node, obj, propName);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * Each map entry is written under its key into one new Object element, so simple values become
	 * attributes. "as" is added only when a name is given, which is not the case for a map that
	 * sits inside an Array.
	 */
	protected void addMapNode(GraphCodecContext ctx, Element node, Map<String, Object> map, String propName) {
		try {
			Element object = node.addElement(OBJECT);
			String key = null;
			Object value = null;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				key = entry.getKey();
				value = entry.getValue();
				addPropNode(ctx, object, value, key);
			}
			if (propName != null) {
				object.addAttribute("as", propName);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * Reads each property that has both a getter and a setter, skips those excluded by TransIgnore
	 * or by the GraphCodecUtils name filter, and writes non-null values recursively through
	 * addPropNode. Read-only and write-only properties never reach the output.
	 */
	protected void addObjectNode(GraphCodecContext ctx, Element node, Object obj, String propName) {
		try {
			// 获取对象所有属性
			PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(obj);
			if (descriptors != null) {
				Object value = null;
				String name = null;
				Element object = node.addElement(OBJECT);
				for (PropertyDescriptor descriptor : descriptors) {
					// 忽略未定义get/set方法的属性
					if (descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null) {
						continue;
					}
					// 忽略被忽略的属性
					if(isIgnore(ctx, obj, descriptor)) {
						continue;
					}
					name = descriptor.getName();
					if (PropertyUtils.isReadable(obj, name) && !isIgnore(name)) {
						value = PropertyUtils.getProperty(obj, name);
						if (!GraphCodecUtils.isNull(value)) {
							addPropNode(ctx, object, value, name);
						}
					}
				}
				if (propName != null) {
					object.addAttribute("as", propName);
				}
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * A TransIgnore getter is skipped when the annotation's first adapter class differs from the
	 * current node's class. Listing UserTask, for instance, keeps the property while encoding a
	 * UserTask and drops it for other elements. An empty adapter list, or no annotation, keeps the
	 * property.
	 */
	private boolean isIgnore(GraphCodecContext ctx, Object obj, PropertyDescriptor descriptor) {
		TransIgnore ignore = descriptor.getReadMethod().getAnnotation(TransIgnore.class);
		return ignore != null && ignore.adapterClass() == null
				|| ignore != null && ignore.adapterClass() != null && ignore.adapterClass().length > 0 && !ignore.adapterClass()[0].equals(ctx.getCurrentNode().getClass());
	}

	protected boolean isIgnore(String name) {
		return GraphCodecUtils.isIgnore(name);
	}

	/**
	 * Items are passed with no name, so base values become add children and nested structures
	 * become unnamed Objects or Arrays.
	 */
	protected void addListNode(GraphCodecContext ctx, Element node, List<Object> list, String propName) {
		Element array = node.addElement(ARRAY);
		for (Object obj : list) {
			addPropNode(ctx, array, obj, null);
		}
		array.addAttribute("as", propName);
	}

	/**
	 * Same layout as addListNode, applied to object arrays.
	 */
	protected void addArrayNode(GraphCodecContext ctx, Element node, Object[] arr, String propName) {
		Element array = node.addElement(ARRAY);
		for (Object obj : arr) {
			addPropNode(ctx, array, obj, null);
		}
		array.addAttribute("as", propName);
	}

	/**
	 * Objects that are not BaseElements get an empty label. In flowchart viewing the label carries
	 * the run state; otherwise it is the plain element name.
	 */
	protected String getName(Object obj, GraphCodecContext ctx) {
		if (obj instanceof BaseElement) {
			BaseElement element = (BaseElement) obj;
			if (ctx.isViewFlowchart()) {
				return getNameInFlowchart(element, ctx);
			} else {
				return element.getName();
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Only flow nodes get state text, checked in a fixed priority: automatic hang-up, manual
	 * hang-up, current handling, then an approval comment for user tasks. A hang-up label is the
	 * name plus a state word that differs for bizflow models. Manual and current labels put the
	 * current participants before the state word, as "name participantsState". Any other node
	 * keeps its plain name.
	 */
	protected String getNameInFlowchart(BaseElement element, GraphCodecContext ctx) {
		if (element instanceof FlowNode) {
			// 异常挂起
			if (ctx.getHangupNodeIds().contains(element.getId())) {
				if (GraphCodecConstants.BIZFLOW_MODEL.equalsIgnoreCase(ctx.getModelType())) {
					return String.format("%s %s", element.getName(), WFMultiLangConstants.getAbnormalErrorStateName());
				} else {
					return String.format("%s %s", element.getName(), WFMultiLangConstants.getAbnormalHangUpStateName());
				}
				// 人工挂起
			} else if (ctx.getManualHangUpNodeIds().get(element.getId()) != null) {
				// The map value records the hang-up cause; "subProcess" shows the abnormal hang-up
				// wording instead of the manual one.
				String errorType = ctx.getManualHangUpNodeIds().get(element.getId());
				String stateName = WFMultiLangConstants.getManualHangUpStateName();
				if ("subProcess".equals(errorType)) {
					stateName = WFMultiLangConstants.getAbnormalHangUpStateName();
				}
				String participants = GraphCodecUtils.getCurrentParticipants(ctx, stateName, element.getId());
				return String.format("%s %s%s", element.getName(), participants, stateName);
				// 当前办理
			} else if (ctx.getCurrentNodeIds().contains(element.getId())) {
				// 构造特定名称
				String nodeTitle = rebuildNodeTitle(element, ctx);
				if (WfUtils.isNotEmpty(nodeTitle)) {
					return nodeTitle;
				} else {
					String stateName = GraphCodecUtils.getHandleStateName(ctx);
					String participants = GraphCodecUtils.getCurrentParticipants(ctx, stateName, element.getId());
					return String.format("%s %s%s", element.getName(), participants, stateName);
				}
			} else if (ctx.getCommentMap() != null) {
				CommentEntity comment = ctx.getCommentMap().get(element.getId());
				if (comment != null && element instanceof UserTask) {
					UserTask userTask = (UserTask) element;
					ParticipatantModel participantModel = userTask.getParticipant();
					String displayInfo = null;
					if (participantModel != null)
						displayInfo = participantModel.getDisplayInfo();

					// String.valueOf turns a null formatter result into "null", which the next
					// check treats as empty.
					String assignee = String.valueOf(comment.getUserNameFormatter());

					if (WfUtils.isEmpty(assignee) || "null".equalsIgnoreCase(assignee)) {
						assignee = "";
					} else {
						// When display settings are off and the participant has no display info,
						// the raw task assignee replaces the formatted name. A delegated task,
						// with owner id, assignor name and assignee all present, is shown through
						// the delegate naming helper. The label is "name assignee result", with
						// blanks for missing parts.
						if (!WfConfigurationUtil.isDisplaySetting() && WfUtils.isEmpty(displayInfo)) {
							assignee = String.valueOf(comment.getTaskAssignee());
							if (WfUtils.isEmpty(assignee) || "null".equalsIgnoreCase(assignee))
								assignee = "";
							ILocaleString assignorName = comment.getAssignorName();
							if (!WfUtils.isEmpty(comment.getOwnerId()) && !WfUtils.isEmpty(assignorName) && !WfUtils.isEmpty(assignee)) {
								assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName.toString(), assignee, "replace");
							}
						}
					}

					return String.format("%s %s %s", element.getName(), assignee, comment.getResultName() != null ? comment.getResultName() : "");
				}
			}
		}
		return element.getName();
	}

	/**
	 * 获取对象样式，处理状态样式，include对象原始style和状态变更后style
	 */
	protected String getStyle(Object obj, GraphCodecContext ctx) {
		// Applies one run state per node, in the priority hang-up, current, skip, canceled,
		// traversed. An untraversed state is used only for bizflow flowcharts whose style has a
		// bizflow shape. Bizflow styles are also made non-resizable. An empty fontColor means the
		// font colour is left as it is.
		String style = getOriginalStyle(obj, ctx);
		if (style == null) {
			return null;
		}
		String id = getId(obj);
		String suffix = "";
		String fontColor = "";
		boolean isBizFlow = GraphCodecConstants.BIZFLOW_MODEL.equals(ctx.getModelType());
		if (ctx.getHangupNodeIds().contains(id)) {
			suffix = GraphCodecConstants.SUFFIX_HANGUP;
			if (!isBizFlow) {
				style = updateStyleProperty(style, GraphCodecConstants.LABEL_ELLIPSIS_BACKGROUND, GraphCodecConstants.SUSPEND_ELLIPSIS_BACKGROUND);
			}
		} else if (ctx.getCurrentNodeIds().contains(id)) {
			suffix = GraphCodecConstants.SUFFIX_PROCESSING;
			if (isBizFlow) {
				fontColor = null;
			} else {
				fontColor = GraphCodecConstants.FONTCOLOR_PROCESSING;
				style = updateStyleProperty(style, GraphCodecConstants.LABEL_ELLIPSIS_BACKGROUND, GraphCodecConstants.CURRENT_ELLIPSIS_BACKGROUND);
			}
		} else if (ctx.getSkipNodeIds().contains(id)) {
			suffix = GraphCodecConstants.SUFFIX_SKIP;
			fontColor = GraphCodecConstants.FONTCOLOR_SKIP;
		} else if (ctx.getCanceledNodeIds().contains(id)) {
			suffix = GraphCodecConstants.SUFFIX_CANCEL;
		} else if (ctx.getTraversedNodeIds().contains(id)) {
			suffix = GraphCodecConstants.SUFFIX_TRAVERSED;
		} else {
			if (isBizFlow && ctx.isViewFlowchart() && style.indexOf("ierp.bizflow") > -1) {
				suffix = GraphCodecConstants.SUFFIX_UNTRAVERSED;
			}
		}
		if (isBizFlow) {
			style = updateStyleProperty(style, GraphCodecConstants.STYLE_RESIZABLE, "0");
		}
		if (!"".equals(fontColor)) {
			style = updateStyleProperty(style, "fontColor", fontColor);
		}
		// 根据状态变更对象样式，目前采用_suffix后缀方式，并非shape=ierp.bpmn.UserTask之类前缀方式
		if (!"".equals(suffix)) {
			// The regex captures "shape=ierp.<word>.<type>" and the replacement appends "_" and
			// the suffix before the semicolon, e.g. "shape=ierp.bpmn.UserTask;" with suffix S
			// becomes "shape=ierp.bpmn.UserTask_S;". Only the first match changes, and nothing
			// changes when the type in the style differs from getType.
			style = style.replaceFirst(String.format("(shape=ierp\\.\\w+\\.%s);", getType(obj)), String.format("%s_%s;", "$1", suffix));
		}
		return style;
	}

	protected String updateStyleProperty(String style, String property, String value) {
		return GraphCodecUtils.updateStyleProperty(style, property, value);
	}

	/**
	 * A missing or unreadable style yields "" instead of null, and read failures are only logged,
	 * so callers such as getLockedStyle can work on the string directly.
	 */
	protected String getOriginalStyle(Object obj, GraphCodecContext ctx) {
		String style = null;
		try {
			style = (String) GraphCodecUtils.safeGetPropertyValue(obj, STYLE);
		} catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
		return style != null ? style : "";
	}

	/**
	 * Objects that are not BaseElements get an empty id.
	 */
	protected String getId(Object obj) {
		if (obj instanceof BaseElement) {
			return ((BaseElement) obj).getId();
		}
		return "";
	}

	/**
	 * Delegates to whatever codec is registered for GraphicInfo, passing either one GraphicInfo or
	 * a list of them as geometry.
	 */
	protected Node appendGeometry(GraphCodecContext ctx, Node node, Object geometry) {
		GraphObjectCodec codec = GraphCodecRegistry.getCodec(GraphicInfo.class);
		return codec.encode(ctx, geometry, node);
	}

	/**
	 * 为新添加对象（还未持久化到模型引擎）添加初始化
	 */
	@Override
	protected <T> T initDefaultElement(T element, ElementType elementType) {
		// Sets the element type and the template style, then applies property defaults with an
		// empty config, so only ISV settings and editor defaults take effect. Elements that are
		// not FlowElements are logged and get only the parent's setup.
		element = super.initDefaultElement(element, elementType);
		if (element instanceof FlowElement) {
			FlowElement flow = (FlowElement) element;
			flow.setType(this.getType());
			flow.setStyle(getStyle(flow, elementType));
			initProperties(flow, elementType, new HashMap<>());
		} else {
			logger.error("can not initiation class: " + element.getClass());
		}
		return element;
	}

	/**
	 * 为新添加对象（还未持久化到模型引擎）添加初始化
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object initiation(Object obj, ElementType elementType, GraphCodecContext context) {
		// The number comes from config when given. Otherwise it is the stencil type plus the size
		// of the process's element map, raised until "<processId>_<number>" is unused: with three
		// elements and stencil type UserTask it tries UserTask4, then UserTask5 if proc_UserTask4
		// exists. The id is the configured item id or "<processId>_<number>". Style, graphic info
		// and properties follow, and properties see the process when resolving values.
		obj = super.initiation(obj, elementType, context);
		if (obj instanceof FlowElement) {
			Map<String, Object> config = context.getConfig();
			FlowElement flow = (FlowElement) obj;
			flow.setType(this.getStencilType());
			kd.bos.workflow.bpmn.model.Process process = context.getModel().getMainProcess();
			int size = process.getFlowElementMap().size();
			String procNumber = process.getId();
			Object number = config.get(GraphCodecConstants.STENCIL_NUMBER);
			if (WfUtils.isNotEmptyString(number)) {
				flow.setNumber(number.toString());
			} else {
				int i = 1;
				String key = String.format("%s%s", this.getStencilType(), size + i);
				while (process.getFlowElementMap().get(String.format("%s_%s", procNumber, key)) != null) {
					key = String.format("%s%s", this.getStencilType(), size + ++i);
				}
				flow.setNumber(key);
			}
			Object id = config.get(GraphCodecConstants.STENCIL_ITEMID);
			if (WfUtils.isNotEmptyString(id)) {
				flow.setId(id.toString());
			} else {
				flow.setId(String.format("%s_%s", procNumber, flow.getNumber()));
			}
			flow.setStyle(getStyle(obj, elementType));
			setGraphicInfo(flow, context);
			initProperties(flow, elementType, config, process);
			return flow;
		}
		return obj;
	}
	
	/**
	 * 保存位置等图形信息
	 */
	protected void setGraphicInfo(Object obj, GraphCodecContext context) {
		// A new element is linked to the last element of the main process unless the model has no
		// elements, the node is dynamic, or config turns referencing off. A new flow starts at the
		// last node, and a new node ends the last flow. Flows get an empty waypoint list; nodes
		// get a bounds record with the codec's width and height.
		if (obj instanceof BaseElement) {
			BaseElement elt = (BaseElement) obj;
			BpmnModel bpmnModel = context.getModel();
			Map<String, Object> config = context.getConfig();
			if (bpmnModel == null) {
				return;
			}
			String eltId = elt.getId();
			// 新添加的节点，坐标未初始化的时候，初始化x坐标使其水平居中
			List<FlowElement> elements = bpmnModel.getMainProcess().getFlowElements();
			int size = elements.size();
			int x = getX();
			int y = getY();
			if (x == 0) {
                // With canvas width W and node width w, x = (W - w) / 2, so the node is
                // horizontally centred.
                x = (GraphCodecConstants.DEFAULT_CANVAS_WIDTH - getWidth(context)) / 2;
			}
			Object setReference = config.get(GraphCodecConstants.SET_NODES_REFERENCE);
			Object isDynamicNode = config.get(GraphCodecConstants.IS_DYNAMIC_NODE);
			boolean isDynamic = isDynamicNode == null ? false : (Boolean)isDynamicNode;
			if (size > 0 && !isDynamic && (setReference == null || (Boolean)setReference)) {
				// Linking targets whichever element getFlowElements returns last.
				FlowElement prevNode = elements.get(size - 1);
				// 添加连线
				if (elt instanceof SequenceFlow) {
					SequenceFlow flow = (SequenceFlow) elt;
					if (prevNode instanceof FlowNode) {
						FlowNode node = (FlowNode) prevNode;
						node.getOutgoingFlows().add(flow);
						flow.setSourceRef(prevNode.getId());
						flow.setSourceFlowElement(prevNode);
					}
				} else {
					// 添加节点
					if (elt instanceof FlowNode) {
						FlowNode node = (FlowNode) elt;
						if (prevNode instanceof SequenceFlow) {
							SequenceFlow flow = (SequenceFlow) prevNode;
							// The element two places back is taken as the flow's source node and
							// used as the node above for y placement.
							FlowElement beforePrev = elements.get(size - 2);
							node.getIncomingFlows().add(flow);
							flow.setTargetRef(node.getId());
							flow.setTargetFlowElement(node);
							// 自动设置y坐标：前一节点y坐标加高度和间隔
							if (y == 0) {
								GraphicInfo graphic = bpmnModel.getGraphicInfo(beforePrev.getId());
                                // Because y is still 0 here, the new y is the previous node's y
                                // plus its height plus the default flow length; a node at y 100
                                // with height 50 puts the new node at 150 plus that length.
                                y += graphic.getY() + graphic.getHeight() + GraphCodecConstants.DEFAULT_FLOW_LENGTH;
							}
						}
					}
				}
			}
			if (elt instanceof SequenceFlow) {
				List<GraphicInfo> graphicInfoList = new ArrayList<GraphicInfo>();
				bpmnModel.addFlowGraphicInfoList(eltId, graphicInfoList);
			} else {
				GraphicInfo graphicInfo = new GraphicInfo();
				graphicInfo.setWidth(getWidth(context));
				graphicInfo.setHeight(getHeight(context));
				graphicInfo.setX(x);
				graphicInfo.setY(y);
				bpmnModel.addGraphicInfo(eltId, graphicInfo);
			}
		}
	}

	/**
	 * 为新添加对象（还未持久化到模型引擎）添加初始化
	 */
	protected void initProperties(Object obj, ElementType element, Map<String, Object> config) {
		// Overload without a process, so process-dependent special values are resolved with a null
		// process.
		initProperties(obj, element, config, null);
	}

	/**
	 * 为新添加对象（还未持久化到模型引擎）添加初始化
	 */
	protected void initProperties(Object obj, ElementType element, Map<String, Object> config, kd.bos.workflow.bpmn.model.Process process) {
		// The ISV property configuration for this element type is looked up once and shared by
		// every property.
		List<Property> properties = element.getProperties();
		Map<String, Object> isvPropsConfig = ModelConfigUtil.getISVModelPropertiesConfig(element.getId());
		for (Property property : properties) {
			initProperty(obj, property, config, process, isvPropsConfig);
		}
	}

	/**
	 * 为新添加对象（还未持久化到模型引擎）添加初始化
	 */
	protected Object initProperty(Object obj, Property property, Map<String, Object> config, kd.bos.workflow.bpmn.model.Process process, Map<String, Object> isvPropsConfig) {
		// Values are taken in this order: config under "group.name", config under the plain name,
		// ISV configuration under the dotted key, then the editor's "default". Config values are
		// set as given and returned at once; only ISV and editor defaults pass through
		// handlSpecialValue before being written. Failures are logged and the value found so far
		// is returned, so one bad property does not stop the others.
		Object defaultVal = null;
		try {
			String groupId = property.getGroupId();
			String propName = property.getPropertyName();
			String key = null;
			boolean isGroupProp = groupId != null && !"base".equals(groupId);
			if (isGroupProp) {
				key = groupId + "." + propName;
			} else {
				key = propName;
			}
			Object specialVal = config.get(key);
			if (specialVal != null) {
				GraphCodecUtils.safeSetPropertyValue(obj, key, specialVal);
				return specialVal;
			}
			specialVal = config.get(propName);
			if (specialVal != null) {
				GraphCodecUtils.safeSetPropertyValue(obj, propName, specialVal);
				return specialVal;
			}
			if (isvPropsConfig != null) {
				defaultVal = BpmnModelUtil.getProperty(isvPropsConfig, key);
			}
			if (defaultVal == null) {
				Map<String, Object> editor = property.getEditor();
				if (editor == null) {
					return null;
				}
				defaultVal = editor.get("default");
				if (defaultVal == null) {
					return null;
				}
			}
			IValueContext valueContext = new ElementValueContext(process, obj);
			defaultVal = GraphCodecUtils.handlSpecialValue(valueContext, defaultVal);
			if (isGroupProp) {
				this.setGroupPropValue(obj, groupId, propName, defaultVal);
			} else {
				this.setBasePropValue(obj, propName, defaultVal);
			}
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
		return defaultVal;
	}

	/**
	 * 为基本属性设置默认值
	 */
	protected void setBasePropValue(Object obj, String propName, Object defaultVal) {
		// Properties that cannot be written are skipped silently; a failing setter becomes a
		// KDException.
		try {
			if (PropertyUtils.isWriteable(obj, propName)) {
				PropertyUtils.setProperty(obj, propName, defaultVal);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * 为分组属性设置默认值
	 */
	protected void setGroupPropValue(Object obj, String groupId, String propName, Object defaultVal) {
		// If the object has no readable group property, the value goes straight to a readable
		// property of the same name or is dropped. Otherwise a null group is created from the
		// group property's declared type, given the value and set back on the object. This happens
		// only when both the group property and the group's field can be written.
		try {
			boolean isBaseProp = false;
			if (!PropertyUtils.isReadable(obj, groupId)) {
				isBaseProp = PropertyUtils.isReadable(obj, propName);
				if (!isBaseProp) {
					return;
				}
			}
			if (isBaseProp) {
				setBasePropValue(obj, propName, defaultVal);
			} else {
				Object group = PropertyUtils.getProperty(obj, groupId);
				if (group == null) {
					PropertyDescriptor desc = PropertyUtils.getPropertyDescriptor(obj, groupId);
					group = TypesContainer.createInstance(desc.getPropertyType());
				}
				if (PropertyUtils.isWriteable(obj, groupId) && PropertyUtils.isWriteable(group, propName)) {
					PropertyUtils.setProperty(group, propName, defaultVal);
					PropertyUtils.setProperty(obj, groupId, group);
				}
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	/**
	 * 查找未连接的连接点
	 */
	protected List<GraphPoint> findFreeConnectPoints(GraphCodecContext ctx, FlowNode vertex) {
		return findFreeConnectPoints(ctx, vertex, null);
	}

	/**
	 * 查找未连接的连接点
	 */
	protected List<GraphPoint> findFreeConnectPoints(GraphCodecContext ctx, FlowNode vertex, List<GraphPoint> priorPoints) {
		// From the candidate points, removes each point used as an entry by an incoming flow or as
		// an exit by an outgoing flow. Each flow is read from the model's copy by id, with default
		// entry or exit values when its style lacks them. List.remove drops one equal point per
		// flow, so two flows on the same point remove it once, and a node with no flows gets every
		// candidate back.
		List<GraphPoint> points = new ArrayList<>();
		if (priorPoints == null || priorPoints.isEmpty()) {
			points.addAll(connectPoints);
		} else {
			points.addAll(priorPoints);
		}
		List<SequenceFlow> incoming = vertex.getIncomingFlows();
		List<SequenceFlow> outgoing = vertex.getOutgoingFlows();
		String x = null;
		String y = null;
		BpmnModel bpmnModel = ctx.getModel();
		// 移除进入连接点
		for (SequenceFlow flow : incoming) {
			flow = (SequenceFlow) bpmnModel.getFlowElement(flow.getId());
			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_X, GraphCodecConstants.DEFAULT_ENTRY_X);
			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_Y, GraphCodecConstants.DEFAULT_ENTRY_Y);
			points.remove(new GraphPoint(x, y));
		}
		// 移除离开连接点
		for (SequenceFlow flow : outgoing) {
			flow = (SequenceFlow) bpmnModel.getFlowElement(flow.getId());
			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_X, GraphCodecConstants.DEFAULT_EXIT_X);
			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_Y, GraphCodecConstants.DEFAULT_EXIT_Y);
			points.remove(new GraphPoint(x, y));
		}
		return points;
	}

	/**
	 * 获取对象样式
	 */
	protected String getStyle(Object element, ElementType elementType) {
		// The extend class name, or "bpmn" when it is empty, fills the template's first slot, and
		// the element type fills the second.
		String baseType = WfUtils.isNotEmpty(elementType.getExtendClassName()) ? elementType.getExtendClassName() : "bpmn";
		return String.format(styleTpl, baseType, getType(element));
	}

	/**
	 * Hook that returns null here; a non-empty title from a subclass replaces the default label of
	 * a node currently being handled.
	 */
	protected String rebuildNodeTitle(BaseElement element, GraphCodecContext ctx) {
		return null;
	}
}
