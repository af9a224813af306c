/*
 * Declares the lookups for dynamic configuration schemes of a process definition: all schemes with
 * an optional field list and cache flag, only the enabled ones, the single default scheme, and
 * schemes picked by id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 动态配置方案的管理类
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

	List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, boolean checkCache);

	List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, String fields, boolean checkCache);

	/**
	 * 流程定义下已启用的方案，按编码排序
	 */
	List<DynamicConfigSchemeEntity> getActiveSchemesByProcDefId(Long procDefId);

	DynamicConfigSchemeEntity getDefaultSchemeByProcDefId(Long procDefId);

	List<DynamicConfigSchemeEntity> findSchemesByIds(String fields, List<Long> schemeIds);
}
