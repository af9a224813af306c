package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 审计过程信息。
 */
public interface ProcessInfoEntity extends Entity {

	/**
	 * 获取流程定义ID。
	 * 
	 * @return 流程定义ID。
	 */
	Long getProcdefId();

	/**
	 * 设置流程定义ID。
	 * 
	 * @param procdefId 流程定义ID。
	 */
	void setProcdefId(Long procdefId);

	/**
	 * 获取流程方案ID。
	 * 
	 * @return 流程方案ID。
	 */
	Long getSchemeId();

	/**
	 * 设置流程方案ID。
	 * 
	 * @param schemeId 流程方案ID。
	 */
	void setSchemeId(Long schemeId);

	/**
	 * 获取模型ID。
	 * 
	 * @return 模型ID。
	 */
	Long getResourceId();

	/**
	 * 设置模型ID。
	 * 
	 * @param resourceId 模型ID。
	 */
	void setResourceId(Long resourceId);

	/**
	 * 获取业务组织ID。
	 * 
	 * @return 业务组织ID。
	 */
	Long getOrgId();

	/**
	 * 设置业务组织ID。
	 * 
	 * @param orgId 业务组织ID。
	 */
	void setOrgId(Long orgId);

	/**
	 * 获取流程类型。
	 * 
	 * @return 流程类型。
	 */
	String getProcessType();

	/**
	 * 设置流程类型。
	 * 
	 * @param processType 流程类型。
	 */
	void setProcessType(String processType);

	/**
	 * 获取流程实体标识。
	 * 
	 * @return 实体标识。
	 */
	String getEntityId();

	/**
	 * 设置流程实体标识。
	 * 
	 * @param entityId 实体标识。
	 */
	void setEntityId(String entityId);

	/**
	 * Node detail rows stored in the "details" entry table.
	 */
	List<ProcessInfoDetailEntity> getDetails();

	void setDetails(List<ProcessInfoDetailEntity> details);

	/**
	 * Returns "default" or "custom", as written by setIsDefaultScheme.
	 */
	String getSchemeType();

	void setIsDefaultScheme(boolean isDefaultScheme);

	/**
	 * Node ids kept in memory for filtering; they are not persisted.
	 */
	List<String> getFilteredActivityIds();

	/**
	 * Node list kept in memory only; it is not part of the stored details.
	 */
	List<ProcessInfoDetailEntity> getActivities();
}
