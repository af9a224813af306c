package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Writes and clears the data snapshots kept for process models and schemes.
 */
public interface ModelDataChangeLogEntityManager extends EntityManager<ModelDataChangeLogEntity> {

	/**
	 * 记录流程模型或方案的数据变更情况
	 * 
	 * @param procdefId 流程实体id
	 * @param schemeId 方案id
	 * @param resourceId 资源id
	 * @param content 流程模型或方案的数据
	 */
	void recordChangeLog(Long procdefId, Long schemeId, Long resourceId, String content);

	/**
	 * 删除特定流程实体的数据变更记录
	 * 
	 * @param procDefId 流程实体id
	 */
	void deleteChangeLogsByProcDefId(Long procDefId);

	/**
	 * 删除特定方案的数据变更记录
	 * 
	 * @param schemeId 方案id
	 */
	void deleteChangeLogsBySchemeId(Long schemeId);

}
