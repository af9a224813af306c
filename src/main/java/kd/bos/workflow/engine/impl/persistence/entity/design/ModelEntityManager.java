/*
 * Declares the data access operations for process models: lookups that return ModelEntity wrappers
 * or raw DynamicObject rows, editor source byte content read by model id, and updates and deletes
 * that take a model.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ModelEntityManager extends EntityManager<ModelEntity> {

    byte[] findEditorSourceByModelId(Long modelId);

    byte[] findEditorSourceExtraByModelId(Long modelId);

    void updateModel(ModelEntity model);

    void  deleteEditorSource(ModelEntity model);

    void deleteEditorSourceExtra(ModelEntity model);

    void deleteEditorSourceGraph(ModelEntity model);

	/**
	 * The second argument narrows the id lookup by bill number.
	 */
	List<ModelEntity> findModelEntitiesByIds(Collection<Long> ids, String entraBillNo);

	List<ModelEntity> findModelEntitysByQFilters(QFilter[] qFilters);

	List<ModelEntity> findModelsByKey(String key);
	
	/**
	 * Returns raw records rather than ModelEntity wrappers, unlike the find methods above.
	 */
	public DynamicObject[] getModelByIds(Long[] ids);
	/**
	 * 根据流程分类的id查询对应的流程模型
	 * @param processCategoryId 流程分类Id
	 */
	public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId);

}
