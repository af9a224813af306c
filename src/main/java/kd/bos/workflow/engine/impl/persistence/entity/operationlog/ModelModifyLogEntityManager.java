/*
 * Manager contract for modify-log rows. Besides the generic entity operations, it numbers scheme
 * revisions and builds entities from the parameters of an element change.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

public interface ModelModifyLogEntityManager extends EntityManager<ModelModifyLogEntity> {

	/**
	 * 生成方案修改记录的下一个版本号
	 * 
	 * @param schemeId 方案id
	 * @return 下一个版本号
	 */
	Integer generateLatestVersion(Long schemeId);

	/**
	 * 根据元素参数生成方案修改记录实体
	 */
	ModelModifyLogEntity generateEntity(ResourceEntity resourceEntity, IModelModifyLog entity,
			kd.bos.workflow.bpmn.model.Process process, Map<String, Object> eleParams);
}
