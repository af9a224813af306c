/*
 * Adds two link operations to the generic entity manager: delete by model id, and list model ids
 * for an app.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface AppModelRelationEntityManager extends EntityManager<AppModelRelationEntity> {
	void deleteByModelId(Long modelId);
	
	Long[] getModelIdByAppId(String appId);
}
