package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds and deletes rule-task relations by task, rule type and user. The user id is a String in
 * some delete methods and must parse as a long.
 */
public interface RuleTaskRelationEntityManager extends EntityManager<RuleTaskRelationEntity>{
	
	/**
	 * 根据任务ID查询任务的授权规则关系属性
	 * @param taskId 任务ID
	 * @param type RuleRelationType
	 * @param userId 
	 * @return
	 */
	RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type,Long userId);
	
	/**
	 * 根据任务ID查询任务的授权规则关系属性
	 * @param taskId 任务ID
	 * @param type RuleRelationType
	 * @param userIds 
	 * @return
	 */
	List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type,List<Long> userIds);

	/**
	 * 根据授权用户ID查询关系
	 * @param type
	 * @param taskId
	 * @param markid
	 * @param userid
	 * @param ruleid
	 * @return
	 */
	List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid,
			Long ruleid);
	
	/**
	 * 删除taskId&&type
	 * @param taskId
	 * @param type
	 */
	void deleteEntitiesByTaskIdAndType(Long taskId, String type);
	
	/**
	 * 删除taskId&&uid
	 * @param taskId
	 * @param uids
	 */
	void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids);
	
	/**
	 * 删除taskId&&type&&uid
	 * @param taskId
	 * @param type
	 * @param uid
	 */
	void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String uid);
	
	/**
	 * 删除taskId&&uid
	 * @param taskId
	 * @param uid
	 */
	void deleteEntitiesByTaskIdAndUserId(Long taskId, String uid);
}
