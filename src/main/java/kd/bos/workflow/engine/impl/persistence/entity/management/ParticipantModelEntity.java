/*
 * Declares the accessors of a node participant model record. The record holds a participant type,
 * a condition expression or conditional rule, an organization, a role, a reference person or org
 * with their relations, and a report type. It is tied to a model id, a process definition id and a
 * node activity id. Each field is a getter and setter pair on top of the Entity and partial
 * dynamic entity contracts. The conditional rule is exposed both as an id and as a loaded entity.
 * A few display values sit beside the stored fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.model.IDynamicPartialEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ParticipantModelEntity extends Entity, IDynamicPartialEntity {

	/**
	 * 字段：type
	 */
	public String getType();

	public void setType(String type);

	/**
	 * 字段：conditionExpression
	 */
	public String getConditionExpression();

	public void setConditionExpression(String conditionExpression);

	/**
	 * 字段：value
	 */
	public String getValue();

	public void setValue(String value);

	/**
	 * 字段：description
	 */
	public String getDescription_2();

	public void setDescription(String description);

	/**
	 * 字段：mainDescription
	 */
	public String getMainDescription();

	public void setMainDescription(String mainDescription);

	/**
	 * 字段：orgUnitId
	 */
	public Long getOrgUnitId();

	/**
	 * Takes a bare id. In the implementation the getter also accepts a referenced object stored
	 * under this key and reads its id.
	 */
	public void setOrgUnitId(Long orgUnitId);

	/**
	 * 字段：roleId
	 */
	public Long getRoleId();

	public void setRoleId(Long roleId);

	/**
	 * 字段：businessOrgField
	 */
	public String getBusinessOrgField();

	public void setBusinessOrgField(String businessOrgField);

	/**
	 * 字段：referencePerson
	 */
	public String getReferencePerson();

	public void setReferencePerson(String referencePerson);

	/**
	 * 字段：reportType
	 */
	public String getReportType();

	public void setReportType(String reportType);

	/**
	 * 字段：personRelation
	 */
	public String getPersonRelation();

	public void setPersonRelation(String personRelation);

	/**
	 * 字段：referenceOrg
	 */
	public String getReferenceOrg();

	public void setReferenceOrg(String referenceOrg);

	/**
	 * 字段：orgRelation
	 */
	public String getOrgRelation();

	/**
	 * The parameter is named type, but this sets orgRelation, not the type field.
	 */
	public void setOrgRelation(String type);

	/**
	 * 字段：modelid
	 */
	public Long getModelId();

	public void setModelId(Long modelId);

	/**
	 * 字段：procdefId
	 */
	public Long getProcdefId();

	public void setProcdefId(Long procdefId);

	/**
	 * 字段：taskActivityId
	 */
	public String getTaskActivityId();

	/**
	 * Takes the node activity id that getTaskActivityId later returns and that the manager's node
	 * lookups match on.
	 */
	public void setTaskActivityId(String activityId);

	/**
	 * 字段：activityname
	 */
	public ILocaleString getActivityName();

	public void setActivityName(ILocaleString activityName);

	/**
	 * 字段：creatorId
	 */
	public Long getCreatorId();

	public void setCreatorId(Long creatorId);

	/**
	 * 字段：createDate
	 */
	@Override
	public Date getCreateDate();

	/**
	 * Overrides inherited audit accessors. The implementation stores these dates but leaves them
	 * out of its persistent-state map.
	 */
	@Override
	public void setCreateDate(Date createDate);

	/**
	 * 字段：modifierid
	 */
	public Long getModifierId();

	public void setModifierId(Long modifierId);

	/**
	 * 字段：modifyDate
	 */
	@Override
	public Date getModifyDate();

	@Override
	public void setModifyDate(Date modifyDate);

	/**
	 * 字段：condrule
	 */
	public void setCondrule(ConditionalRuleEntity condrule);

	/**
	 * 字段：condrule
	 */
	public ConditionalRuleEntity getCondrule();

	/**
	 * 字段：condruleId
	 */
	public Long getCondRuleId();

	/**
	 * 字段：condruleId
	 */
	public void setCondRuleId(Long condRuleId);
	
	/**
	 * 字段：defaultCondition
	 */
	public void setDefaultCondition(Boolean defaultCondition);
	
	/**
	 * 字段：defaultCondition
	 */	
	public Boolean getDefaultCondition();
	
	/**
	 * 字段：required
	 */
	public void setRequired(Boolean required);
	
	/**
	 * 字段：required
	 */	
	public Boolean getRequired();
	

	/**
	 * 字段：showValue
	 */ 
	public String getShowValue();
	
	/**
	 * Sets the stored display text for the participant value. The implementation writes it to the
	 * showValue field, includes it in the persistent state, and copies it in clone.
	 */
	public void setShowValue(String show);
	
	/**
	 * 字段：schemeId
	 */
	public Long getSchemeId();

	public void setSchemeId(Long schemeId);

	/**
	 * 字段：relationType
	 */
	public String getRelationType();
	public void setRelationType(String relationType);

	/**
	 * 协办相关参数
	 * 
	 * 字段：collaborationParams
	 */
	public List<CollaborationParam> getCollaborationParams();

	/**
	 * Collaboration parameters are kept as a Java list on the entity, not as a stored field. The
	 * implementation stores the given list as is, and its clone copies each element.
	 */
	public void setCollaborationParams(List<CollaborationParam> collaborationParams);
	
	/**
	 * 字段：modeljsonpartid
	 */
	public Long getModelJsonPartId();
	/**
	 * Id of a model JSON part. The implementation reads it as a plain long, without the id
	 * normalization that modelId gets.
	 */
	public void setModelJsonPartId(Long modelJsonPartId);
	/**
	 * 字段：dimensionField 维度字段
	 */
	public String getDimensionField();
	public void setDimensionField(String dimensionField);
	/**
	 * In the implementation, the reference org and reference person display values live only in
	 * memory. They are not written to the dynamic object, the persistent state or the clone.
	 */
	public String getReferenceOrgShowValue();
	public void setReferenceOrgShowValue(String referenceOrgShowValue);
	public String getReferencePersonShowValue();
	public void setReferencePersonShowValue(String referencePersonShowValue);

	/**
	 * 字段：reportTo 上报到
	 */
	public String getReportTo();
	/**
	 * reportTo is stored in the dynamic object. The implementation leaves it out of both the
	 * persistent-state map and clone.
	 */
	public void setReportTo(String reportTo);


}
