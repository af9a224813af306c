/*
 * Builds and stores one change-log record for a node template by comparing the old and new
 * template snapshots given to the constructor. execute fills the record's identity fields from the
 * new snapshot, then branches on the operation type. A base-info change gets a text summary of
 * code, name and group for each snapshot. A property change is diffed as JSON and rendered as
 * "label:value; " lists, using the property definitions of the template's element type, and is
 * stored only when that new-value text is non-empty. Any other operation is stored with the
 * identity fields alone.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

/**
 * Description:新增节点模板修改日志
 */
public class AddNodeTemplateLogCmd implements Command<Void>{
	
	private Log log=LogFactory.getLog(getClass());
	
	/**
	 * Snapshot before the change; only the base-info and property-change branches read it, so
	 * other operations never touch it.
	 */
	private NodeTemplateEntity oldNodeTemplate;
	
	private NodeTemplateEntity newNodeTemplate;
	
	/**
	 * Compared against the NodeTemplateLogEntityConstants operation values to pick what detail, if
	 * any, the record carries.
	 */
	private String opertionType;
	
	public AddNodeTemplateLogCmd(NodeTemplateEntity oldNodeTemplate,NodeTemplateEntity newNodeTemplate,String opertionType) {
		super();
		this.oldNodeTemplate=oldNodeTemplate;
		this.newNodeTemplate=newNodeTemplate;
		this.opertionType=opertionType;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		
		NodeTemplateLogEntityManager nodeTemplateLogEntityManager=commandContext.getNodeTemplateLogEntityManager();
		
		NodeTemplateLogEntity nodeTemplateLogEntity=nodeTemplateLogEntityManager.create();
		// Number, name, group and template id always come from the new snapshot, whichever
		// operation is logged.
		nodeTemplateLogEntity.setNumber(newNodeTemplate.getNumber());
		nodeTemplateLogEntity.setName(new LocaleString(newNodeTemplate.getName_2()));
		nodeTemplateLogEntity.setGroupId(newNodeTemplate.getGroupId());
		nodeTemplateLogEntity.setOperation(opertionType);
		//修改人为空时取当前用户
		Long modifierId = WfUtils.isEmpty(newNodeTemplate.getModifierId()) ? Long.valueOf(RequestContext.get().getUserId()) : newNodeTemplate.getModifierId();
		nodeTemplateLogEntity.setModifierId(modifierId);
		// Modify time is copied as is, with no fallback like the modifier has.
		nodeTemplateLogEntity.setModifyTime(newNodeTemplate.getModifyTime());
		nodeTemplateLogEntity.setNodeTemplateId(newNodeTemplate.getId());
		log.debug(String.format("opertionType is:%s",opertionType));
		
		// Base-info changes are always inserted, even when old and new summaries are identical.
		if(NodeTemplateLogEntityConstants.OPERATION_CHANGEBASEINFO.equals(opertionType)) {//修改基本信息
			changeNodeTemplateBaseInfo(nodeTemplateLogEntity,commandContext);
			nodeTemplateLogEntityManager.insert(nodeTemplateLogEntity);
		}else if(NodeTemplateLogEntityConstants.OPERATION_CHANGEPROPERTY.equals(opertionType)) {//修改节点属性
			// The helper returns early, leaving the value as created, when no element type or no
			// difference is found; it also yields empty text when every changed value is empty or
			// "null". In all these cases the insert below is skipped.
			changeNodetmplateProperty(nodeTemplateLogEntity);
			String newValue = nodeTemplateLogEntity.getNewValue();
			if(WfUtils.isNotEmpty(newValue)) {
				nodeTemplateLogEntityManager.insert(nodeTemplateLogEntity);
			}
		}else {
			// Any other operation is stored with only the identity fields set above.
			nodeTemplateLogEntityManager.insert(nodeTemplateLogEntity);
		}
		
		return null;
	}
	

	private void changeNodetmplateProperty(NodeTemplateLogEntity nodeTemplateLogEntity) {
		String oldProperties=oldNodeTemplate.getProperties();
		String newProperties=newNodeTemplate.getProperties();
		log.debug(String.format("changeNodetmplateProperty old is:%s",oldProperties));
		log.debug(String.format("changeNodetmplateProperty new is:%s",newProperties));
		
		JSONObject oldJSONObject=(JSONObject) JSONObject.parse(oldProperties);
		JSONObject newJSONObject=(JSONObject) JSONObject.parse(newProperties);
		// Templates without a stencil type are looked up by their number instead.
		String stencilType = WfUtils.isEmpty(newNodeTemplate.getStencilType()) ? newNodeTemplate.getNumber() : newNodeTemplate.getStencilType();

		String modelType = GraphCodecUtils
				.getModelTypeByProcessType(newNodeTemplate.getProcessType());
		// Chain: process type to model type, model type to domain type, then domain type plus
		// stencil type to element type (see getElementType).
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
		ElementType elementType =  getElementType(modelType,domainModelType, stencilType);
		List<Property> properties = null;
		// Without an element type there are no property definitions to label the diff, so no old
		// or new value is set.
		if(elementType != null) {
			properties = elementType.getProperties();
		}else {
			log.debug(String.format("ElementType is null! %s ",stencilType));
			return;
		}
		// Group ids of the property definitions; a top-level JSON key matching one of them is a
		// container whose children are the actual properties.
		List<String> groups = new ArrayList<String>();
		for (Property property : properties) {
			String groupId = property.getGroupId();
			if(WfUtils.isNotEmpty(groupId)) {
				groups.add(groupId);
			}
		}
		
		// The patch is reduced to an object of changed keys; a non-object or empty result means
		// nothing to log.
		JsonPatch patch=BpmnDiffUtil.getJsonDiffPatch(oldProperties, newProperties);
		JsonNode patchJson=BpmnDiffUtil.getBpmnPatch(patch);
		if(! (patchJson instanceof ObjectNode) || ((ObjectNode) patchJson).isNull() || ((ObjectNode) patchJson).size()<1) {
			return;
		}
		
		// Maps leaf property name to dotted path. Example: changed key "g1" that is a group with
		// child "a" gives "a" -> "properties.g1.a"; ungrouped key "b" gives "b" -> "properties.b".
		// Equal leaf names under two groups share one key, and the later one replaces the earlier.
		Map<String, String> resultMap=new HashMap<String, String>();
		//根据patch修改的内容，收集相关属性的patch，如果有嵌套的则提取path的最后一个字段作为属性
		ObjectNode objectNode=(ObjectNode) patchJson;
		Iterator<String> objectNodeIt = objectNode.fieldNames();
		while(objectNodeIt.hasNext()) {
			String fieldName = objectNodeIt.next();
			JsonNode objectNodeProperty = patchJson.get(fieldName);
			String path0=fieldName;
			if (groups.contains(path0)) {
				Iterator<String> it = objectNodeProperty.fieldNames();
				while(it.hasNext()) {
					String path1 = it.next();
					StringBuilder path=new StringBuilder();
					path.append("properties").append(".").append(path0).append(".").append(path1);
					resultMap.put(path1, path.toString());
				}
			}else {
				StringBuilder path=new StringBuilder();
				path.append("properties").append(".").append(path0);
				resultMap.put(path0, path.toString());
			}
		}
		
		//根据字典收集patch的对应的属性名
		Map<String, ILocaleString> propertyMap=new HashMap<String, ILocaleString>(properties.size());
		// Editor defaults go through String.valueOf, so an editor without a "default" entry stores
		// the text "null", which the checks below skip.
		Map<String,String> defultValueMap = new HashMap<String, String>();
		for(Property property:properties) {
			propertyMap.put(property.getPropertyName(), property.getName());
			
			if (property.getEditor() != null) {//添加默认值
				defultValueMap.put(property.getPropertyName(), String.valueOf(property.getEditor().get("default")));
			}
		}
		
		//保存到详情里
		String oldProperty;
		String newProperty;
		Set<Map.Entry<String, String>> resultEntrySet=resultMap.entrySet();
		StringBuilder sbOld=new StringBuilder();
		StringBuilder sbNew=new StringBuilder();
		// HashMap iteration order is unspecified, so the order of entries in the text is too. A
		// leaf with no matching definition gets the label "null".
		for(Map.Entry<String, String> result:resultEntrySet) {
			ILocaleString propertyName=propertyMap.get(result.getKey());
			String defultValue = defultValueMap.get(result.getKey());
			// Strips "properties." so the path fits the parsed properties JSON, e.g.
			// "properties.g1.a" becomes "g1.a".
			String propertyPatch = WfUtils.isEmpty(result.getValue())?null:result.getValue().replace("properties.", "");
			// A value absent from the JSON falls back to the definition's default; empty or "null"
			// text is left out of that side.
			oldProperty=BpmnModelUtil.getProperty(oldJSONObject, propertyPatch)==null?defultValue:String.valueOf(BpmnModelUtil.getProperty(oldJSONObject, propertyPatch));
			if(WfUtils.isNotEmpty(oldProperty)&&!"null".equals(oldProperty)) {
				sbOld.append(propertyName).append(":");
				sbOld.append(ModelModifyLogUtils.handleSpecial(result.getValue(),stencilType,oldProperty)).append(";").append(" ");
			}
			newProperty=BpmnModelUtil.getProperty(newJSONObject, propertyPatch)==null?defultValue:String.valueOf(BpmnModelUtil.getProperty(newJSONObject, propertyPatch));
			if(WfUtils.isNotEmpty(newProperty)&&!"null".equals(newProperty)) {
				sbNew.append(propertyName).append(":");
				sbNew.append(ModelModifyLogUtils.handleSpecial(result.getValue(),stencilType,newProperty)).append(";").append(" ");
			}
		}
		// Summary and detail fields get the same text.
		nodeTemplateLogEntity.setOldValue(sbOld.toString());
		nodeTemplateLogEntity.setDetailOldValue(sbOld.toString());
		nodeTemplateLogEntity.setNewValue(sbNew.toString());
		nodeTemplateLogEntity.setDetailNewValue(sbNew.toString());
	}
	

	/**
	 * 获取节点类型对象，处理伪继承关系
	 * modelType:模型类型
	 * domainModelType:领域类型
	 * type:元素类型
	 */
	private ElementType getElementType(String modelType, DomainModelType domainModelType, String type) {
		if (WfUtils.isEmpty(modelType) || WfUtils.isEmpty(type)) {
			return null;
		}
		if (domainModelType == null) {
			log.debug(String.format("DomainType %s not exists ", modelType));
			return null;
		}
		// If the type is not defined directly, retry with the parent stencil type from
		// ModelConfigUtil; the recursion ends at a match, or with null once the type is empty.
		ElementType elementType = domainModelType.getElementType(type);
		if (elementType != null) {
			return elementType;
		}
		String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(type);
		return getElementType(modelType, domainModelType, parentType);

	}

	
	private void changeNodeTemplateBaseInfo(NodeTemplateLogEntity nodeTemplateLogEntity,CommandContext commandContext) {
		String oldValue=getNodeBaseInfo(oldNodeTemplate,commandContext);
		String newValue=getNodeBaseInfo(newNodeTemplate,commandContext);
		
		log.debug(String.format("baseInfo old is:%s",oldValue));
		log.debug(String.format("baseInfo newValue is:%s",newValue));
		
		nodeTemplateLogEntity.setOldValue(oldValue);
		nodeTemplateLogEntity.setDetailOldValue(oldValue);
		nodeTemplateLogEntity.setNewValue(newValue);
		nodeTemplateLogEntity.setDetailNewValue(newValue);
	}

	/**
	 * Returns "<code label><number>;<name label><name>;" plus "<group label><group name>" when a
	 * group id is set. A group id with no stored group yields an empty name, and no ";" follows
	 * the group.
	 */
	private String getNodeBaseInfo(NodeTemplateEntity nodeTemplate,CommandContext commandContext) {
		StringBuilder sbContext=new StringBuilder();
		sbContext.append(ResManager.loadKDString("节点模板编码：","AddNodeTemplateLogCmd_1","bos-wf-engine",new Object[0])).append(nodeTemplate.getNumber()).append(";");
		sbContext.append(ResManager.loadKDString("节点模板名称：","AddNodeTemplateLogCmd_2","bos-wf-engine",new Object[0])).append(nodeTemplate.getName_2()).append(";");
		if(WfUtils.isNotEmpty(nodeTemplate.getGroupId())) {
			Long groupId=nodeTemplate.getGroupId();
			NodeTemplateGroupEntity groupEntity = commandContext.getNodeTemplateGroupEntityManager().findById(groupId);
			ILocaleString groupName = groupEntity==null?new LocaleString():groupEntity.getName();
			sbContext.append(ResManager.loadKDString("节点模板分组：","AddNodeTemplateLogCmd_3","bos-wf-engine",new Object[0])).append(groupName);
		}

		return sbContext.toString();
	}

}
