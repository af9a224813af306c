/*
 * Declares the data-access contract for delegation settings on top of the generic EntityManager.
 * Most methods fetch settings by assignor, optionally narrowed by a process definition id or ids,
 * a node id, or an entrabill id. Other methods return per-id lookups, a reusable query builder,
 * status checks over a list of ids, and a single-id enable call. No filtering logic appears here,
 * only signatures.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity>{

	public List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId);
	
	/**
	 * Batch form of the single-assignor lookup: takes a list of assignor ids and returns lists of
	 * settings grouped under Long keys.
	 */
	public Map<Long,List<DelegateSettingEntity>> getEnableDelegateByAssignorIds(List<Long> assignorIds);

	public List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId);

	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId);

	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefIds(Long assignorId, List<Long> procDefIds);

	/**
	 * Overloaded with the method below. This form takes one process definition id, and the other
	 * takes a list of ids plus the current node id.
	 */
	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId,Long procDefId, String activityId);

	public List<DelegateSettingEntity> getAllEnableDelegateByProcDefIds(List<Long> procDefIds);

	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long id, List<Long> procDefIds, String currentActId);

	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId);
	
	public List<DelegateSettingEntity> getEnableDelegateByEntraBillId(String entraBillId);
	
	/**
	 * Returns a builder for DelegateSettingEntity queries built from an assignor id, which the
	 * caller can refine before running it.
	 */
	public EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId);

	public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long assignorId);
	
	/** 是否全部已启用
	 */
	public boolean isAllDelegateEnable(List<Long> ids);

	/** 是否全部已禁用
	 */
	public boolean isAllDelegateDisable(List<Long> ids);
	
	/**
	 * Returns raw List values grouped under String keys for the given setting ids.
	 */
	public Map<String,List> findDelegateStatusByIds(List<Long> ids);
	
	/**
	 * Maps each Long key to a single entity rather than a list.
	 */
	public Map<Long,DelegateSettingEntity> findByIds(List<Long> ids);

	/**
	 * Takes one setting id and returns nothing, so a caller cannot tell from the return value
	 * whether anything changed.
	 */
	public void enableDelegateSetting(Long id);

}
