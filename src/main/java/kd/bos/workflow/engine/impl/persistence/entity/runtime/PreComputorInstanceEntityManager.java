/*
 * Manages precomputed handler instances by process instance id: marks them invalid, either all of
 * them or only one scheme's, reads the highest version, deletes them, and checks whether a valid
 * one exists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 查询预计算处理人实例
 * 
 */
public interface PreComputorInstanceEntityManager extends EntityManager<PreComputorInstanceEntity> {
	
	void invalidInstanceByProcInstId(Long processInstanceId);
	
	void invalidInstanceByProcInstId(Long processInstanceId, Long schemeId);
	
	int getMaxVersion(Long processInstId);
	
	void deleteInstanceByProcInstId(Long processInstanceId);

	boolean existValidInstanceByProcInstId(Long processInstanceId);
	
}
