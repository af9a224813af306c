/*
 * Implements the participant model by reading and writing each stored field through the inherited
 * dynamic object. Each getter carries a SimplePropertyAttribute that names its property key. Some
 * values stay in plain Java fields instead: the extension attributes, two display strings, the
 * cached conditional rule and the collaboration parameter list. getCondrule loads the rule through
 * the workflow service on first use when only its id is set. getPersistentState builds a map of 24
 * stored fields, and clone copies most fields into a new entity and deep-copies the collaboration
 * parameters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.property.BooleanProp;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Supports extension attributes by delegating every HasExtensionAttributes call to a private
 * ExtensionAttributesImpl. Those attributes are not part of the persistent state and are not
 * copied by clone.
 */
public class ParticipantModelEntityImpl extends AbstractEntity implements ParticipantModelEntity, Serializable,
			HasExtensionAttributes {

	private static final long serialVersionUID = 1L;

	// 扩展属性
	private ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();
	
	/**
	 * "引用人员 引用组织"控件的显示值只存入内存，不存入数据库
	 */

	private String ReferencePersonShowValue;

	/**
	 * Both display strings have no backing property. They are never written to the dynamic object,
	 * never put into the persistent state and never copied by clone.
	 */
	private String ReferenceOrgShowValue;

	/**
	 * Cache for the rule that getCondrule loads. It is protected, so subclasses can read or preset
	 * it. Once set, it is not refreshed when condRuleId changes, because setCondRuleId leaves it
	 * alone.
	 */
	protected ConditionalRuleEntity condrule;

	/**
	 * Starts as an empty list, so clone can iterate it on a new entity. The setter stores the
	 * caller's list itself, without copying it.
	 */
	private List<CollaborationParam> collaborationParams = new ArrayList<>();

	/**
	 * clone builds its copy through this constructor and then writes every copied field through
	 * the setters.
	 */
	public ParticipantModelEntityImpl() {
		super();
	}

	/**
	 * Wraps the given dynamic object, so every getter and setter below reads and writes its
	 * values.
	 */
	public ParticipantModelEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public List<CollaborationParam> getCollaborationParams() {
		return collaborationParams;
	}

	@Override
	public void setCollaborationParams(List<CollaborationParam> collaborationParams) {
		this.collaborationParams = collaborationParams;
	}

	/**
	 * Loads the rule lazily. Only when no rule is cached and the stored condRuleId passes
	 * WfUtils.isNotEmpty does it ask the repository service, and then it caches the result. If the
	 * lookup gives null, the cache stays empty and the next call asks again.
	 */
	@Override
	public ConditionalRuleEntity getCondrule() {
		Long condRuleId = getCondRuleId();
		if (condrule == null && WfUtils.isNotEmpty(condRuleId)) {
			WorkflowService service = ServiceFactory.getService(WorkflowService.class);
			condrule = service.getRepositoryService().getConditionalRuleById(condRuleId);
		}
		return condrule;
	}

	@Override
	public void setCondrule(ConditionalRuleEntity condrule) {
		this.condrule = condrule;
	}

	/**
	 * 
	 *  * 字段：condruleId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "condRuleId")
	public Long getCondRuleId() {
		// The raw long is passed through the inherited normalizeId. modelid, procdefId, orgUnitId,
		// creatorId and modifierid get the same treatment; roleId, schemeId and modeljsonpartid do
		// not.
		return normalizeId(dynamicObject.getLong("condRuleId"));
	}

	/**
	 * 
	 *  * 字段：condruleId
	 * 
	 */
	@Override
	public void setCondRuleId(Long condRuleId) {
		// Stores only the id. A rule already cached in condrule is kept, so a caller that changes
		// the id should also set or clear the rule object.
		dynamicObject.set("condRuleId", condRuleId);
	}

	/**
	 * 
	 *  * 字段：type
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return dynamicObject.getString("type");
	}

	/**
	 * 
	 *  * 字段：type
	 * 
	 */
	@Override
	public void setType(String type) {
		dynamicObject.set("type", type);
	}

	/**
	 * 
	 *  * 字段：conditionExpression
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "conditionExpression")
	public String getConditionExpression() {
		return dynamicObject.getString("conditionExpression");
	}

	/**
	 * 
	 *  * 字段：conditionExpression
	 * 
	 */
	@Override
	public void setConditionExpression(String conditionExpression) {
		dynamicObject.set("conditionExpression", conditionExpression);
	}

	/**
	 * 
	 *  * 字段：value
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "value")
	public String getValue() {
		return dynamicObject.getString("value");
	}

	/**
	 * 
	 *  * 字段：value
	 * 
	 */
	@Override
	public void setValue(String value) {
		dynamicObject.set("value", value);
	}

	/**
	 * 
	 *  * 字段：description
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "description")
	public String getDescription_2() {
		return dynamicObject.getString("description");
	}

	/**
	 * 
	 *  * 字段：description
	 * 
	 */
	@Override
	public void setDescription(String description) {
		dynamicObject.set("description", description);
	}

	/**
	 * 
	 *  * 字段：mainDescription
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "mainDescription")
	public String getMainDescription() {
		return dynamicObject.getString("mainDescription");
	}

	/**
	 * 
	 *  * 字段：mainDescription
	 * 
	 */
	@Override
	public void setMainDescription(String mainDescription) {
		dynamicObject.set("mainDescription", mainDescription);
	}

	/**
	 * 
	 *  * 字段：orgUnitId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "orgUnitId")
	public Long getOrgUnitId() {
		// orgUnitId may hold either a referenced DynamicObject or a bare id. For a reference, the
		// result is that object's id property; otherwise the stored long is normalized. roleId,
		// creatorId, modifierid and schemeId use the same two-way read.
		Object obj = dynamicObject.get("orgUnitId");
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		return normalizeId(dynamicObject.getLong("orgUnitId"));
	}

	/**
	 * 
	 *  * 字段：orgUnitId
	 * 
	 */
	@Override
	public void setOrgUnitId(Long orgUnitId) {
		dynamicObject.set("orgUnitId", orgUnitId);
	}

	/**
	 * 
	 *  * 字段：roleId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "roleId")
	public Long getRoleId() {
		Object obj = dynamicObject.get("roleId");
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		// Unlike orgUnitId, the bare value is returned without normalizeId.
		return dynamicObject.getLong("roleId");
	}

	/**
	 * 
	 *  * 字段：roleId
	 * 
	 */
	@Override
	public void setRoleId(Long roleId) {
		dynamicObject.set("roleId", roleId);
	}

	/**
	 * 
	 *  * 字段：businessOrgField
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "businessOrgField")
	public String getBusinessOrgField() {
		return dynamicObject.getString("businessOrgField");
	}

	/**
	 * 
	 *  * 字段：businessOrgField
	 * 
	 */
	@Override
	public void setBusinessOrgField(String businessOrgField) {
		dynamicObject.set("businessOrgField", businessOrgField);
	}

	/**
	 * 
	 *  * 字段：referencePerson
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "referencePerson")
	public String getReferencePerson() {
		return dynamicObject.getString("referencePerson");
	}

	/**
	 * 
	 *  * 字段：referencePerson
	 * 
	 */
	@Override
	public void setReferencePerson(String referencePerson) {
		dynamicObject.set("referencePerson", referencePerson);
	}

	/**
	 * 
	 *  * 字段：reportType
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "reportType")
	public String getReportType() {
		return dynamicObject.getString("reportType");
	}

	/**
	 * 
	 *  * 字段：reportType
	 * 
	 */
	@Override
	public void setReportType(String reportType) {
		dynamicObject.set("reportType", reportType);
	}

	/**
	 * 
	 *  * 字段：personRelation
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "personRelation")
	public String getPersonRelation() {
		return dynamicObject.getString("personRelation");
	}

	/**
	 * 
	 *  * 字段：personRelation
	 * 
	 */
	@Override
	public void setPersonRelation(String personRelation) {
		dynamicObject.set("personRelation", personRelation);
	}

	/**
	 * 
	 *  * 字段：referenceOrg
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "referenceOrg")
	public String getReferenceOrg() {
		return dynamicObject.getString("referenceOrg");
	}

	/**
	 * 
	 *  * 字段：referenceOrg
	 * 
	 */
	@Override
	public void setReferenceOrg(String referenceOrg) {
		dynamicObject.set("referenceOrg", referenceOrg);
	}

	/**
	 * 
	 *  * 字段：orgRelation
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "orgRelation")
	public String getOrgRelation() {
		return dynamicObject.getString("orgRelation");
	}

	/**
	 * 
	 *  * 字段：orgRelation
	 * 
	 */
	@Override
	public void setOrgRelation(String type) {
		// The parameter is named type, but the value is written to orgRelation.
		dynamicObject.set("orgRelation", type);
	}

	/**
	 * 
	 *  * 字段：modelid
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "modelid")
	public Long getModelId() {
		return normalizeId(dynamicObject.getLong("modelid"));
	}

	/**
	 * 
	 *  * 字段：modelid
	 * 
	 */
	@Override
	public void setModelId(Long modelId) {
		dynamicObject.set("modelid", modelId);
	}

	/**
	 * 
	 *  * 字段：procdefId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "procdefId")
	public Long getProcdefId() {
		return normalizeId(dynamicObject.getLong("procdefId"));
	}

	/**
	 * 
	 *  * 字段：procdefId
	 * 
	 */
	@Override
	public void setProcdefId(Long procdefId) {
		dynamicObject.set("procdefId", procdefId);
	}

	/**
	 * 
	 *  * 字段：taskActivityId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "taskActivityId")
	public String getTaskActivityId() {
		return dynamicObject.getString("taskActivityId");
	}

	/**
	 * 
	 *  * 字段：taskActivityId
	 * 
	 */
	@Override
	public void setTaskActivityId(String taskActivityId) {
		dynamicObject.set("taskActivityId", taskActivityId);
	}

	/**
	 * 
	 *  * 字段：activityname
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "activityname")
	public ILocaleString getActivityName() {
		return dynamicObject.getLocaleString("activityname");
	}

	/**
	 * 
	 *  * 字段：activityname
	 * 
	 */
	@Override
	public void setActivityName(ILocaleString activityName) {
		dynamicObject.set("activityname", activityName);
	}

	/**
	 * 
	 *  * 字段：creatorId
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "creatorId")
	public Long getCreatorId() {
		Object obj = dynamicObject.get("creatorId");
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		return normalizeId(dynamicObject.getLong("creatorId"));
	}

	/**
	 * 
	 *  * 字段：creatorId
	 * 
	 */
	@Override
	public void setCreatorId(Long creatorId) {
		dynamicObject.set("creatorId", creatorId);
	}

	/**
	 * 
	 *  * 字段：createDate
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "createDate")
	public Date getCreateDate() {
		return dynamicObject.getDate("createDate");
	}

	/**
	 * 
	 *  * 字段：createDate
	 * 
	 */
	@Override
	public void setCreateDate(Date createDate) {
		dynamicObject.set("createDate", createDate);
	}

	/**
	 * 
	 *  * 字段：modifierid
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "modifierid")
	public Long getModifierId() {
		// Note that the property key is the lowercase modifierid, which differs from the
		// camel-case style of creatorId.
		Object obj = dynamicObject.get("modifierid");
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		return normalizeId(dynamicObject.getLong("modifierid"));
	}

	/**
	 * 
	 *  * 字段：modifierId
	 * 
	 */
	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set("modifierid", modifierId);
	}

	/**
	 * 
	 *  * 字段：modifyDate
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "modifyDate")
	public Date getModifyDate() {
		return dynamicObject.getDate("modifyDate");
	}

	/**
	 * 
	 *  * 字段：modifyDate
	 * 
	 */
	@Override
	public void setModifyDate(Date modifyDate) {
		dynamicObject.set("modifyDate", modifyDate);
	}

	// 扩展属性
	@TransIgnore
	@Override
	public Map<String, List<ExtensionAttribute>> getAttributes() {
		return extensionAttributesImpl.getAttributes();
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		return extensionAttributesImpl.getAttributeValue(namespace, name);
	}

	@Override
	public void addAttribute(ExtensionAttribute attribute) {
		extensionAttributesImpl.addAttribute(attribute);
	}

	@TransIgnore
	@Override
	public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
		extensionAttributesImpl.setAttributes(attributes);
	}

	/**
	 * 
	 *  * 字段：defaultCondition
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "defaultCondition")
	public Boolean getDefaultCondition() {
		// defaultCondition has three states. The storage's local value for the property is checked
		// first, and if nothing is stored the result is null instead of whatever getBoolean would
		// give. For example, a new entity with no setter call gives null, and after
		// setDefaultCondition(false) it gives false.
		BooleanProp booleanProp = (BooleanProp)dynamicObject.getDataEntityType().getProperties().get("defaultCondition");
		Object localValue = dynamicObject.getDataStorage().getLocalValue(booleanProp);
		if (localValue == null) {
			return null;
		}
		return dynamicObject.getBoolean("defaultCondition");
	}

	/**
	 * 
	 *  * 字段：defaultCondition
	 * 
	 */
	@Override
	public void setDefaultCondition(Boolean defaultCondition) {
		// Clears the property's default value before storing. This changes the BooleanProp taken
		// from the entity type's property list, not just this entity's value.
		BooleanProp booleanProp = (BooleanProp)dynamicObject.getDataEntityType().getProperties().get("defaultCondition");
		booleanProp.setDefaultValue(null);
		dynamicObject.set("defaultCondition", defaultCondition);
	}

	/**
	 * 
	 *  * 字段：required
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "required")
	public Boolean getRequired() {
		// Read with plain getBoolean, with no local-value check like the one in defaultCondition.
		// The value is left out of both the persistent state and clone.
		return dynamicObject.getBoolean("required");
	}

	/**
	 * 
	 *  * 字段：required
	 * 
	 */
	@Override
	public void setRequired(Boolean isRequired) {
		dynamicObject.set("required", isRequired);
	}
	/**
	 * 
	 *  * 字段：property
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "property")
	public String getProperty() {
		// Overrides a declaration inherited from outside ParticipantModelEntity. The value goes
		// into the persistent state, but clone does not copy it.
		return dynamicObject.getString("property");
	}

	/**
	 * 
	 *  * 字段：property
	 * 
	 */
	@Override
	public void setProperty(String property) {
		dynamicObject.set("property", property);
	}

	/**
	 * 
	 *  * 字段：showValue
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "showValue")
	public String getShowValue() {
		return dynamicObject.getString("showValue");
	}

	/**
	 * 
	 *  * 字段：showValue
	 * 
	 */
	@Override
	public void setShowValue(String showValue) {
		dynamicObject.set("showValue", showValue);
	}
	@Override
	@SimplePropertyAttribute(name = "schemeId")
	public Long getSchemeId() {
		// Uses the same reference-or-id read as orgUnitId, but without normalizeId.
		Object obj = dynamicObject.get("schemeId");
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		return dynamicObject.getLong("schemeId");
	}

	/**
	 * 
	 *  * 字段：schemeId
	 * 
	 */
	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set("schemeId", schemeId);
	}

	/**
	 * 
	 *  * 字段：relationType
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "relationType")
	public String getRelationType() {
		return dynamicObject.getString("relationType");
	}

	/**
	 * 
	 *  * 字段：relationType
	 * 
	 */
	@Override
	public void setRelationType(String relationType) {
		dynamicObject.set("relationType", relationType);
	}

	@SimplePropertyAttribute(name = "modeljsonpartid")
	@Override
	public Long getModelJsonPartId() {
		// Read with plain getLong, without normalizeId.
		return dynamicObject.getLong("modeljsonpartid");
	}

	@Override
	public void setModelJsonPartId(Long modelJsonPartId) {
		dynamicObject.set("modeljsonpartid", modelJsonPartId);
	}


	/**
	 * Builds the state map from the getters, keyed by the same property names the getters use, 24
	 * keys in all. creatorId, createDate, modifierid, modifyDate, required, dimensionField,
	 * reportTo, the display strings, the collaboration parameters and the extension attributes are
	 * not included.
	 */
	@TransIgnore
	@Override
	public Object getPersistentState() {
		super.getPersistentState();
		Map<String, Object> persistentState = new HashMap<>(24);

		persistentState.put("type", getType());
		persistentState.put("conditionExpression", getConditionExpression());
		// Uses the id getter, not getCondrule, so building the map never triggers the rule lookup.
		persistentState.put("condRuleId", getCondRuleId());
		persistentState.put("value", getValue());
		persistentState.put("description", getDescription_2());
		persistentState.put("mainDescription", getMainDescription());
		// May put null, since getDefaultCondition returns null when no value was ever stored.
		persistentState.put("defaultCondition", getDefaultCondition());

		persistentState.put("orgUnitId", getOrgUnitId());
		persistentState.put("roleId", getRoleId());
		persistentState.put("businessOrgField", getBusinessOrgField());
		persistentState.put("referencePerson", getReferencePerson());
		persistentState.put("reportType", getReportType());

		persistentState.put("personRelation", getPersonRelation());
		persistentState.put("referenceOrg", getReferenceOrg());
		persistentState.put("orgRelation", getOrgRelation());

		persistentState.put("modelid", getModelId());
		persistentState.put("procdefId", getProcdefId());
		persistentState.put("taskActivityId", getTaskActivityId());
		persistentState.put("activityname", getActivityName());

		persistentState.put("property", getProperty());
		persistentState.put("showValue", getShowValue());

		persistentState.put("schemeId", getSchemeId());
		persistentState.put("relationType", getRelationType());

		persistentState.put("modeljsonpartid", getModelJsonPartId());

		return persistentState;
	}

	@TransIgnore
	@Override
	public String getDynObjTypeName() {
		// Type name of the dynamic object behind this entity. OrgTypeEntryEntity returns null here
		// instead.
		return "wf_participantmodel";
	}

	@Override
	public ParticipantModelEntityImpl clone() {
		// The copy starts from a new entity and receives each value through its setter. The id is
		// not copied.
		ParticipantModelEntityImpl clone = new ParticipantModelEntityImpl();
		clone.setType(getType());
		clone.setConditionExpression(getConditionExpression());
		clone.setValue(getValue());
		clone.setDescription(getDescription_2());
		clone.setMainDescription(getMainDescription());
		clone.setOrgUnitId(getOrgUnitId());
		clone.setRoleId(getRoleId());
		clone.setBusinessOrgField(getBusinessOrgField());
		clone.setReferencePerson(getReferencePerson());
		clone.setReportType(getReportType());
		clone.setPersonRelation(getPersonRelation());
		clone.setReferenceOrg(getReferenceOrg());
		clone.setOrgRelation(getOrgRelation());
		clone.setModelId(getModelId());
		clone.setProcdefId(getProcdefId());
		clone.setTaskActivityId(getTaskActivityId());
		clone.setActivityName(getActivityName());
		clone.setCreatorId(getCreatorId());
		clone.setCreateDate(getCreateDate());
		clone.setModifierId(getModifierId());
		clone.setModifyDate(getModifyDate());
		// getCondrule may call the repository service to load the rule. The copy then shares the
		// same rule object rather than a clone of it.
		clone.setCondrule(getCondrule());
		clone.setCondRuleId(getCondRuleId());
		// Goes through setDefaultCondition, so the property default is cleared again before a
		// possibly null value is stored.
		clone.setDefaultCondition(getDefaultCondition());

		// property, required, dimensionField, reportTo, the two display strings and the extension
		// attributes are not copied to the clone.
		clone.setShowValue(getShowValue());

		clone.setSchemeId(getSchemeId());
		clone.setRelationType(getRelationType());
		clone.setModelJsonPartId(getModelJsonPartId());

		// Each parameter is cloned, so changing the copy's list or its elements does not affect
		// this entity.
		List<CollaborationParam> clonedCollaborationParams = new ArrayList<>(this.collaborationParams.size());
		for (CollaborationParam collaborationParam : this.collaborationParams) {
			clonedCollaborationParams.add((CollaborationParam) collaborationParam.clone());
		}
		clone.setCollaborationParams(clonedCollaborationParams);

		return clone;
	}
	
	/**
	 * 
	 *  * 字段：dimensionField 维度字段
	 * 
	 */
	@Override
	@SimplePropertyAttribute(name = "dimensionField")
	public String getDimensionField() {
		// Stored in the dynamic object but not put into the persistent state and not copied by
		// clone.
		return dynamicObject.getString("dimensionField");
	}
	/**
	 * 
	 *  * 字段：dimensionField 维度字段
	 * 
	 */
	@Override
	public void setDimensionField(String dimensionField) {
		dynamicObject.set("dimensionField", dimensionField);
	}

	/**
	 * Returns the in-memory display string. It is null on a new entity and on a clone until the
	 * setter is called.
	 */
	@Override
	public String getReferenceOrgShowValue() {
		return ReferenceOrgShowValue;
	}

	@Override
	public void setReferenceOrgShowValue(String referenceOrgShowValue) {
		ReferenceOrgShowValue = referenceOrgShowValue;
	}

	@Override
	public String getReferencePersonShowValue() {
		return ReferencePersonShowValue;
	}

	@Override
	public void setReferencePersonShowValue(String referencePersonShowValue) {
		ReferencePersonShowValue = referencePersonShowValue;
	}

	@SimplePropertyAttribute(name = "reportTo")
	@Override
	public String getReportTo() {
		// Stored in the dynamic object but not put into the persistent state and not copied by
		// clone.
		return dynamicObject.getString("reportTo");
	}

	@Override
	public void setReportTo(String reportTo) {
		dynamicObject.set("reportTo", reportTo);
	}
}
