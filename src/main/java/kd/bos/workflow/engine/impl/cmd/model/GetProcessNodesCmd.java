/*
 * Builds the list of node templates available for one process type, each with its group name and
 * property list. execute loads the templates ordered by id and collects their distinct group ids.
 * It then loads those groups in a second query, indexes them by id and maps every template through
 * getProcessNode. getNodeProperties turns a template's property definitions into NodeProperty
 * objects and fills in default values taken from the template's stored properties JSON.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.NodeProperty;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetProcessNodesCmd implements Command<List<ProcessNode>> {

	/**
	 * 流程节点类型。
	 */
	private String procType;

	public GetProcessNodesCmd(String procType) {
		this.procType = procType;
	}

	@Override
	public List<ProcessNode> execute(CommandContext commandContext) {
		List<ProcessNode> nodes = null;

		NodeTemplateEntityManager nodeTplManager = commandContext.getNodeTemplateEntityManager();
		// Only templates whose processtype equals procType are loaded; the field list limits which
		// columns are read.
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("processtype", "=", this.procType);

		String fields = String.format("%s,%s,%s,%s,%s,%s",
				"name", "number", "stenciltype",
				"properties", "propsdefinition", "groupid");
		// The "id asc" ordering fixes the order of the returned nodes, since the mapping loop
		// below keeps that order.
		List<NodeTemplateEntity> entities = nodeTplManager.findByQueryFilters(filters, fields, "id asc");

		int size = entities.size();
		nodes = new ArrayList<>(size);

		// The set removes repeated group ids, so the group query lists each id only once.
		Set<Long> groupIds = new HashSet<>(size);
		for (NodeTemplateEntity entity : entities) {
			groupIds.add(entity.getGroupId());
		}
		filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", groupIds);
		fields = String.format("%s,%s",
				"name", "number");
		List<NodeTemplateGroupEntity> groups = commandContext.getNodeTemplateGroupEntityManager()
				.findByQueryFilters(filters, fields, "id asc");
		// Groups are keyed by id so that each template finds its group without another query.
		Map<Long, NodeTemplateGroupEntity> groupMap = new HashMap<>(groups.size());
		for (NodeTemplateGroupEntity group : groups) {
			groupMap.put(group.getId(), group);
		}

		for (NodeTemplateEntity entity : entities) {
			ProcessNode node = this.getProcessNode(entity, groupMap);
			nodes.add(node);
		}

		return nodes;
	}

	/**
	 * 获得流程节点。
	 * @param entity		流程节点实体
	 * @param groupMap		节点组
	 * @return ProcessNode	流程节点
	 */
	private ProcessNode getProcessNode(NodeTemplateEntity entity, Map<Long, NodeTemplateGroupEntity> groupMap) {
		ProcessNode node = new ProcessNode();
		node.setName(entity.getName_2());
		node.setNumber(entity.getNumber());
		node.setStencilType(entity.getStencilType());
		node.setProperties(this.getNodeProperties(entity.getProperties(), entity.getPropsDefinition()));

		// A template whose group id matches no loaded group still produces a node; its group name
		// and number are left unset.
		NodeTemplateGroupEntity group = groupMap.get(entity.getGroupId());
		if (group != null) {
			node.setGroupName(String.valueOf(group.getName()));
			node.setGroupNumber(group.getNumber());
		}

		return node;
	}

	/**
	 * 获得流程节点属性列表。
	 * @param properties			节点属性
	 * @param propsDefinition		节点属性定义
	 * @return List<NodeProperty>	流程节点属性列表。
	 */
	private List<NodeProperty> getNodeProperties(String properties, String propsDefinition) {
		List<NodeProperty> nodeProperties = new ArrayList<>(16);

		// Without a definition there is nothing to describe, so the stored property values are not
		// read at all and an empty list is returned.
		if (WfUtils.isEmpty(propsDefinition)) {
			return nodeProperties;
		}

		JSONArray props = JSON.parseArray(propsDefinition);
		int size = props.size();
		nodeProperties = new ArrayList<>(size);

		Map<String, NodeProperty> propertyMap = new HashMap<>(size);

		for (int i = 0; i < size; i++) {
			JSONObject prop = props.getJSONObject(i);
			NodeProperty nodeProperty = new NodeProperty();
			nodeProperty.setName(prop.getString("name"));
			String number = prop.getString("number");
			nodeProperty.setNumber(number);
			String groupName = prop.getString("groupName");
			if (WfUtils.isNotEmpty(groupName)) {
				nodeProperty.setGroupName(groupName);
			}
			// The lookup path is the property number, prefixed by its group number when one is
			// present; for example, group "base" and number "timeout" give "base.timeout".
			String propPath = number;
			String groupNumber = prop.getString("groupNumber");
			if (WfUtils.isNotEmpty(groupNumber)) {
				propPath = String.format("%s.%s", groupNumber, number);
				nodeProperty.setGroupNumber(groupNumber);
			}

			nodeProperty.setConfig(prop.getJSONObject("config"));
			nodeProperties.add(nodeProperty);
			// Two definitions with the same path share one map key, so only the later one receives
			// a default value, although both stay in the returned list.
			propertyMap.put(propPath, nodeProperty);
		}

		// Defaults are read from the properties JSON by path; a null result leaves that property's
		// default unset.
		if (WfUtils.isNotEmpty(properties)) {
			JSONObject defProps = JSON.parseObject(properties);
			NodeProperty nodeProperty = null;
			Object defaultValue = null;
			for (Map.Entry<String, NodeProperty> entry : propertyMap.entrySet()) {
				nodeProperty = entry.getValue();
				defaultValue = BpmnModelUtil.getProperty(defProps, entry.getKey());
				if (defaultValue != null) {
					nodeProperty.setDefaultValue(defaultValue);
				}
			}
		}

		return nodeProperties;
	}

}
