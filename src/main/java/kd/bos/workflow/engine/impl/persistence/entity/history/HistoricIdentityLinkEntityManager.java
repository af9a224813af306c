/*
 * Declares the lookups and deletions over HistoricIdentityLinkEntity records, on top of the
 * generic operations inherited from EntityManager. Queries filter by task, parent task or process
 * instance id, combined in different methods with user, owner, type, subscribe flag or trust name.
 * Two methods delete records, one keyed by task and one by process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

	List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId);

	List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId);

	List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId);

	List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByProcessInstanceId(Long processInstanceId);

	void deleteHistoricIdentityLinksByTaskId(Long taskId);

	void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId);

	List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId,
			String type);

	/**
	 * Returns plain Long values rather than entities, unlike every other finder here.
	 */
	List<Long> findParticipantsByParentTaskIdAndSubscribe(Long parentTaskId, boolean subscribe);

	List<HistoricIdentityLinkEntity> findDelegateHistoricIdentityLinksByTaskIdAndType(Long taskId, String type);

	List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndUserId(Long taskId, Long userId, String type,
			String trustName);
	
	/**
	 * Takes several process instance ids at once and filters by type.
	 */
	List<HistoricIdentityLinkEntity> findByProcInstIds(final List<Long> processInstanceIds, String type);
	
	List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long processInstanceId, String type, String trustName);
	
	List<HistoricIdentityLinkEntity> findByProcInstIdAndType(Long processInstanceId, String type);
	
	List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndType(Long taskId, String type);
	
	List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String type, String trustName);
	
	List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long ownerId);
	
	/**
	 * Task ids are matched within a single process instance, given first.
	 */
	List<HistoricIdentityLinkEntity> findParticipantsByTaskIds(Long processInstanceId, List<Long> taskIds);
	
	/**
	 * Takes a Set of task ids, so duplicates cannot be passed, plus a type string named parText.
	 */
	List<HistoricIdentityLinkEntity> findNotDelegateParticipantsByTaskIdsAndType(Long processInstanceId, Set<Long> taskIds, String parText);
	
	/**
	 * Combines parent task, task, owner, type and trust name in one filter.
	 */
	List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndOwnerId(Long parentTaskId, Long taskId, Long ownerId, String type, String trustName);
	
}
