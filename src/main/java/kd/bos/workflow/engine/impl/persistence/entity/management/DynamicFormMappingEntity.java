/*
 * Declares the accessors of a mapping between a bill's entity number and a dynamic form used in
 * approval. Each property comes as a getter and setter pair. The form is held as a DynamicObject
 * rather than a number string, while description and name are locale strings. Creator and modifier
 * ids and their times sit alongside flags for preset data, modification and required input, plus a
 * master id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 动态表单映射：单据（实体编码）与审批用动态表单的对应
 */
public interface DynamicFormMappingEntity extends Entity {

	String getModelType();

	void setModelType(String modelType);

	DynamicObject getDynamicFormNumber();

	void setDynamicFormNumber(DynamicObject dynamicFormNumber);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	ILocaleString getDescription();

	void setDescription(ILocaleString description);

	String getStatus();

	void setStatus(String status);

	String getEnable();

	void setEnable(String enable);

	Long getCreatorId();

	void setCreatorId(Long creatorId);

	Date getCreateTime();

	void setCreateTime(Date createTime);

	Long getModifierId();

	void setModifierId(Long modifierId);

	Date getModifyTime();

	void setModifyTime(Date modifyTime);

	String getSourceId();

	void setSourceId(String sourceId);

	boolean isPreinsdata();

	void setPreinsdata(boolean preinsdata);

	boolean isModify();

	void setModify(boolean modify);

	boolean isMustInput();

	void setMustInput(boolean mustinput);

	String getNumber();

	void setNumber(String number);

	ILocaleString getName();

	void setName(ILocaleString name);

	Long getMasterId();

	void setMasterId(Long masterId);
}
