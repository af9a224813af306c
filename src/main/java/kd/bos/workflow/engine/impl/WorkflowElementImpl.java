/*
 * Builds a serializable snapshot of an execution's current flow element. It copies the element's
 * identity fields, then keeps those domain-model properties whose values are base-typed or
 * whitelisted and Serializable. A kept customParams list becomes a number-to-value map, and the
 * element's extAttrGroup HashMap becomes a group-to-extAttrValue map. If the execution or its
 * current element is null, every field stays null except the empty whitelist. The property getters
 * return null both when their map was never built and when the key is absent.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowElementImpl implements WorkflowElement, Serializable {

	/**
	 * A fixed serialVersionUID lets serialized snapshots still deserialize after compatible class
	 * changes; altering it breaks reading previously stored instances.
	 */
	private static final long serialVersionUID = -8159105836185224868L;

	/** 节点ID */
	private String id;

	/** 节点编号（编码） */
	private String number;

	/** 节点名称 */
	private String name;

	/** 节点类型 */
	private String type;

	/** 业务唯一标识 */
	private String bizIdentifyKey;

	/** 属性白名单：允许直接暴露给外部的属性名称（复杂属性需手动将其一级属性名称添加到白名单） */
	private Set<String> whiteListProps = new HashSet<>();

	/**
	 * 节点属性集合
	 * <ul>
	 * <li>key：属性名</li>
	 * <li>value：属性值</li>
	 * </ul>
	 */
	private Map<String, Serializable> propertiesMap;
	
	/** 自定义属性集合 */
	private Map<String, Object> customPropMap;

	/** 扩展属性集合 */
	private Map<String, Object> extPropMap;

	/**
	 * Either early return leaves all three property maps null, so every get*Value call returns
	 * null.
	 */
	public WorkflowElementImpl(AgentExecution execution) {
		if (execution == null) {
			return;
		}
		WorkflowElement element = execution.getCurrentFlowElement();
		if (element == null) {
			return;
		}
		this.id = element.getId();
		this.number = element.getNumber();
		this.name = element.getName();
		this.type = element.getType();
		this.bizIdentifyKey = element.getBizIdentifyKey();
		// The whitelist must be filled before initPropertiesMap, because the property filter
		// checks it.
		initWhiteListProps();
		initPropertiesMap(execution, element);
	}

	private void initWhiteListProps() {
		whiteListProps.add("customParams");
	}

	private void initPropertiesMap(AgentExecution execution, WorkflowElement element) {
		String processType = (String) execution.getVariable("processType");
		String modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
		// Returning here leaves propertiesMap, customPropMap and extPropMap all null, even if the
		// element has ext attributes.
		if (domainModelType == null) {
			return;
		}
		// 按节点类型获取领域模型中的具体元素
		ElementType elementType = domainModelType.getElementType(this.type);
		// 如果模型内无该元素则继续按照其继承类型查询
		if (elementType == null) {
			// Only one fallback is tried, the inherited stencil type; if that also has no element
			// type, no properties are read.
			String parent = ModelConfigUtil.getExtendNodeInheritStencilType(this.type);
			elementType = domainModelType.getElementType(parent);
			if (elementType == null) {
				return;
			}
		}
		// 获取该具体元素需要展示的属性配置
		List<Property> properties = elementType.getProperties();
		propertiesMap = new HashMap<>(properties.size());
		for (Property prop : properties) {
			String propertyName = prop.getPropertyName();
			// 如果该属性存在groupId，说明其存在上级属性，则要组装propertyName
			if (!WfUtils.isEmpty(prop.getGroupId())) {
				// For example, group "base" and property "name" give "base.name", which is used
				// both as the lookup path and as the map key.
				propertyName = String.format("%s.%s", prop.getGroupId(), propertyName);
			}
			Object value = GraphCodecUtils.safeGetPropertyValue(element, propertyName);
			if (value == null) {
				continue;
			}
			// 仅处理可序列化的基本类型属性值或白名单中的属性值
			if ((GraphCodecUtils.isBaseDataType(value.getClass()) || whiteListProps.contains(propertyName))
					&& value instanceof Serializable) {
				propertiesMap.put(propertyName, (Serializable)value);
			}
		}
		// 维护自定义属性和扩展属性
		Object customParamsObj = propertiesMap != null ? propertiesMap.get("customParams") : null;
		if (customParamsObj != null) {
			@SuppressWarnings("unchecked")
			List<CustomParam> customParamsList = (List<CustomParam>)customParamsObj;
			customPropMap = new HashMap<>(customParamsList.size());
			for (CustomParam customParam : customParamsList) {
				// When two params share a number, the later one overwrites the earlier.
				customPropMap.put(customParam.getNumber(), customParam.getValue());
			}
		}
		Object extProParamsObj = GraphCodecUtils.safeGetPropertyValue(element, "extAttrGroup");
		// extAttrGroup is read regardless of the whitelist, but only a HashMap instance is
		// accepted; null or any other Map type leaves extPropMap null.
		if (extProParamsObj instanceof HashMap) {
			@SuppressWarnings("unchecked")
			Map<String, ExtendAttributeGroup> extAttrGroupMap = (Map<String, ExtendAttributeGroup>)extProParamsObj;
			extPropMap = new HashMap<>(extAttrGroupMap.size());
			Iterator<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupIterator = extAttrGroupMap.entrySet().iterator();
			while (extAttrGroupIterator.hasNext()) {
				Map.Entry<String, ExtendAttributeGroup> extAttrGroup = extAttrGroupIterator.next();
				ExtendAttributeGroup extendAttributeGroup = extAttrGroup.getValue();
				// A null group value throws NullPointerException here, and each stored value is
				// the group's extAttrValue, not the group itself.
				extPropMap.put(extAttrGroup.getKey(), extendAttributeGroup.getExtAttrValue());
			}
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getNumber() {
		return this.number;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public String getBizIdentifyKey() {
		return this.bizIdentifyKey;
	}
	
	public Object getPropertyValue(String propertyName) {
		// Keys use the dotted group.property form built above, so grouped properties must be asked
		// for with that prefix.
		return propertiesMap != null ? propertiesMap.get(propertyName) : null;
	}
	
	public Object getCustomPropValue(String propertyName) {
		return customPropMap != null ? customPropMap.get(propertyName) : null;
	}
	
	public Object getExtPropValue(String propertyName) {
		return extPropMap != null ? extPropMap.get(propertyName) : null;
	}

}
