/*
 * A mutable holder for one node detail. ProcessInfoEntityImpl.getDetails fills it from a row, and
 * ProcessInfoEntityImpl.setDetails writes it back as a row through getDynamicObject. Each setter
 * only stores its argument and does no checking.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 审计过程信息-节点详情信息实现。
 */
public class ProcessInfoDetailEntityImpl implements ProcessInfoDetailEntity {

	/**
	 * 流程节点ID
	 */
	private String activityId;

	/**
	 * 流程节点编号
	 */
	private String activityNumber;

	/**
	 * 流程节点名称
	 */
	private ILocaleString activityName;

	/**
	 * 流程节点类型
	 */
	private String activityType;

	/**
	 * 流程节点类型名称
	 */
	private ILocaleString activityTypeName;

	/**
	 * 流程节点所属流程实体标识
	 */
	private String activityEntityId;

	/**
	 * 流程节点模版ID
	 */
	private Long activityTemplateId;

	/**
	 * 流程信息ID
	 */
	private Long processInfoId;

	@Override
	public String getActivityId() {
		return activityId;
	}

	@Override
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	@Override
	public ILocaleString getActivityName() {
		return activityName;
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		this.activityName = activityName;
	}

	@Override
	public String getActivityType() {
		return activityType;
	}

	@Override
	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	@Override
	public String getActivityNumber() {
		return activityNumber;
	}

	@Override
	public void setActivityNumber(String activityNumber) {
		this.activityNumber = activityNumber;
	}

	@Override
	public ILocaleString getActivityTypeName() {
		return activityTypeName;
	}

	@Override
	public void setActivityTypeName(ILocaleString activityTypeName) {
		this.activityTypeName = activityTypeName;
	}

	@Override
	public String getActivityEntityId() {
		return activityEntityId;
	}

	@Override
	public void setActivityEntityId(String activityEntityId) {
		this.activityEntityId = activityEntityId;
	}

	@Override
	public Long getActivityTemplateId() {
		return activityTemplateId;
	}

	@Override
	public void setActivityTemplateId(Long activityTemplateId) {
		this.activityTemplateId = activityTemplateId;
	}

	@Override
	public Long getProcessInfoId() {
		return processInfoId;
	}

	@Override
	public void setProcessInfoId(Long processInfoId) {
		this.processInfoId = processInfoId;
	}

	@Override
	public DynamicObject getDynamicObject(DynamicObjectType dynObjType) {
		// Creates a new row, never a reused one, and writes seven fields using the keys in
		// ProcessInfoEntityConstants. processInfoId is not written to the row.
		DynamicObject dynamicObject = new DynamicObject(dynObjType);

		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYID, activityId);
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYNUMBER, activityNumber);
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYNAME, activityName);
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYTYPE, activityType);
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYTYPENAME, activityTypeName);
		// Written as the String held here. On read, getDetails only takes this field when its
		// value is a DynamicObject, and then it uses that object's primary key.
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYENTITYID, activityEntityId);
		// getDetails does not read this field back, so detail objects built there carry a null
		// template id.
		dynamicObject.set(ProcessInfoEntityConstants.DETAILS_ACTIVITYTEMPLATEID, activityTemplateId);

		return dynamicObject;
	}

}
