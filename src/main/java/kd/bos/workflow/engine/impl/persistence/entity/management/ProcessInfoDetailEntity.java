/*
 * Contract for one node detail of audit process info. It covers node id, number, name, type and
 * type name, the owning entity id, template id and process-info id, plus a conversion of those
 * values into a row of a given type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 审计过程信息-节点详情信息。
 */
public interface ProcessInfoDetailEntity {

	/**
	 * 获取流程节点ID。
	 * 
	 * @return 流程节点ID。
	 */
	String getActivityId();

	/**
	 * 设置流程节点ID。
	 * 
	 * @param activityId 流程节点ID。
	 */
	void setActivityId(String activityId);

	/**
	 * 获取流程节点名称。
	 * 
	 * @return 流程节点名称。
	 */
	ILocaleString getActivityName();

	/**
	 * 设置流程节点名称。
	 * 
	 * @param activityName 流程节点名称。
	 */
	void setActivityName(ILocaleString activityName);

	/**
	 * 获取流程节点业务类型（activityType）。
	 * 
	 * @return 节点类型（activityType）。
	 */
	String getActivityType();

	/**
	 * 设置流程节点业务类型（activityType）。
	 * 
	 * @param activityType 流程节点业务类型（activityType）。
	 */
	void setActivityType(String activityType);


	/**
	 * Builds a row of the given type from the values held here. The details collection in
	 * ProcessInfoEntityImpl depends on this method when it writes.
	 */
	DynamicObject getDynamicObject(DynamicObjectType dynObjType);

	String getActivityNumber();

	void setActivityNumber(String activityNumber);

	ILocaleString getActivityTypeName();

	void setActivityTypeName(ILocaleString activityTypeName);

	String getActivityEntityId();

	void setActivityEntityId(String activityEntityId);

	Long getActivityTemplateId();

	void setActivityTemplateId(Long activityTemplateId);

    /**
     * ProcessInfoEntityImpl.getDetails does not set this, so details read from a record leave it
     * null.
     */
    Long getProcessInfoId();

	void setProcessInfoId(Long processInfoId);
}
