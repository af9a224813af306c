/*
 * Declares the data access for participant models on top of the generic EntityManager. It offers
 * lookups by ids, by a filter map, or by process instance and node. It offers deletes by model, by
 * model plus item, by model plus a key/value condition, by process definition, or by process
 * definition plus node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ParticipantModelEntityManager extends EntityManager<ParticipantModelEntity> {
	List<ParticipantModelEntity> findByIds(List<String> ids);

	void deleteByModelId(Long modelId);

	/**
	 * The second parameter is an item code, although the method name says item id.
	 */
	void deleteByModelIdAndItemId(Long modelId, String itemCode);

	void deleteByModelIdAndIdCondition(Long modelId, String idKey, String idValue);

	/**
	 * 按流程实例和节点id查询节点参与者模型
	 *
	 * @param processInstanceId 流程实例id
	 * @param taskActivityId 节点id
	 * @return 节点参与者模型
	 */
	List<ParticipantModelEntity> findByProcInstIdAndTaskActivityId(Long processInstanceId, String taskActivityId);

	@Deprecated
	List<ParticipantModelEntity> findByProcessDefintionId(Long processDefinitionId, String idKey);

	/**
	 * needShowValue selects whether display values are filled in on the returned models.
	 */
	List<ParticipantModelEntity> findParticipantsByFilters(Map<String, Object> filters, Object o, boolean needShowValue);

	void deleteByprocdeId(Long id);

	void deleteByProcdeIdAndTaskActivityId(Long procdefId, String activityId);
}
