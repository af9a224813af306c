package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Lookup and cleanup of base-data reference records, keyed by process definition, scheme and
 * base-data id.
 */
public interface BaseDataRefRecordManager extends EntityManager<BaseDataRefRecordEntity> {
	/**
	 * 清除基础数据流程引用记录
	 * 
	 * @param procDefId
	 * @param schemeId
	 */
	void clearBaseDataRefRecord(Long procDefId, Long schemeId);

	/**
	 * 插入基础数据流程引用记录
	 * 
	 * @param procdefId  流程模板id
	 * @param schemeId   方案id
	 * @param type       节点类型
	 * @param value      基础数据id
	 * @param activityId 节点id
	 * @param property   表操作审批者属性
	 * @param procnum    流程编号
	 * @deprecated 使用BaseDataRefRecordManager#insertBaseDataRefRecord(java.lang.Long,
	 *             java.lang.Long, java.lang.String, java.lang.Long,
	 *             java.lang.String,
	 *             kd.bos.dataentity.entity.ILocaleString, java.lang.String,
	 *             java.lang.String)
	 */
	@Deprecated
	void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId,
			String property, String procnum);

	/**
	 * Preferred insert: it also stores the activity name, which the deprecated overload never
	 * sets.
	 */
	void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId,
			ILocaleString activityName, String property, String procnum);

	/**
	 * 获取基础数据-流程引用列表
	 * 
	 * @param type        基础数据类型
	 * @param baseDataId  基础数据ID
	 * @return procnum 流程编号
	 */
	List<BaseDataRefRecordEntity> getExistBaseDataRefs(String type, Long baseDataId);

	/**
	 * 清除方案条件规则中不带节点的基础数据引用记录
	 * 
	 * @param procDefId 流程定义标识
	 * @param schemeId  方案标识
	 * @param type      基础数据类型
	 */
	void clearSchemeCondRuleBaseDataRefRecord(Long procDefId, Long schemeId, String type);

	/**
	 * Deletes every record of the scheme whatever its definition, activity or property; a null
	 * scheme id deletes nothing.
	 */
	void deleteBaseDataRefRecordBySchemeId(Long schemeId);

}
