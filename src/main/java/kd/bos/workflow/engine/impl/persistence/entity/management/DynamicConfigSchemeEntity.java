/*
 * Declares a dynamic configuration scheme: number, localized name, description and condition text,
 * links to a process definition, parent scheme, JSON resource and patch, condition, state, source
 * and audit users, a default flag, and a copy operation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 动态配置方案（实体 wf_dynconfscheme）：流程定义的一套参与人/属性配置，默认方案之外的方案以 JSON 补丁保存差异
 */
public interface DynamicConfigSchemeEntity extends Entity, IModelModifyLog, Cloneable {

	String getNumber();

	void setNumber(String number);

	ILocaleString getName();

	void setName(ILocaleString name);

	ILocaleString getDescription();

	void setDescription(ILocaleString description);

	/**
	 * In the implementation, every id getter except getConditionId passes its value through
	 * normalizeId.
	 */
	Long getProcDefId();

	void setProcDefId(Long procDefId);

	Long getParentSchemeId();

	void setParentSchemeId(Long parentSchemeId);

	Long getJsonResourceId();

	void setJsonResourceId(Long jsonResourceId);

	Long getJsonPatchId();

	void setJsonPatchId(Long jsonPatchId);

	Long getConditionId();

	void setConditionId(Long conditionId);

	ILocaleString getConditionText();

	void setConditionText(ILocaleString conditionText);

	String getConditionExpression();

	void setConditionExpression(String conditionExpression);

	/**
	 * State is a free string here; the setter does not check its value.
	 */
	String getState();

	void setState(String state);

	String getSourceKey();

	void setSourceKey(String sourceKey);

	Long getOldSchemeId();

	void setOldSchemeId(Long oldSchemeId);

	Long getCreatorId();

	void setCreatorId(Long creatorId);

	Long getModifierId();

	void setModifierId(Long modifierId);

	/**
	 * 方案 id（与 getId 相同）
	 */
	Long getSchemeId();

	/**
	 * 方案的流程 JSON 资源 id（与 getJsonResourceId 相同）
	 */
	Long getResourceId();

	/**
	 * 是否默认方案
	 */
	boolean isAcquiescence();

	/**
	 * Stored under the isdefault property.
	 */
	void setAcquiescence(boolean acquiescence);

	/**
	 * 复制一份方案（复制其 DynamicObject）
	 */
	DynamicConfigSchemeEntity clone();
}
