/*
 * Stores and looks up historic task participant rows of entity wf_hiparticipant (table
 * t_wf_hiparticipant, multilingual table t_wf_hiparticipant_l) on top of AbstractEntityManager,
 * which gets the entity name, select fields and managed class from the getters below. Most finders
 * build an EntityQueryBuilder with equality or "in" filters and run it through findByQueryBuilder.
 * When the main table yields nothing, they return what the compact historic-process entity manager
 * finds for the same keys instead. findByProcInstIds differs: it adds compact results only for
 * process instances that had no rows. The two task-based finders near the top go through getList
 * with a CachedEntityMatcher, and the delete methods reuse the finders and then delete each entity
 * one by one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricIdentityLinkByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricIdentityLinkByTaskIdUserIdMatcher;

public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity> implements HistoricIdentityLinkEntityManager {

	/**
	 * Column list returned by getSelectFields and passed directly to the builder in
	 * findHistoricIdentityLinksByTaskId; finders that take selectFeilds replace the builder's
	 * fields only when that argument is non-empty.
	 */
	public static final String SELECT_FIELDS = "id,type,userId,taskId,processInstanceId,processDefId,ownerId,transferOpinion,createDate,modifyDate," +
	        "subscribesign,parenttaskid,endTime,durationInMillis,priority,username,compositetaskid," +
	        "usernameformatter,delegateid,display,trustname,trustnameformat,currentsubject,readtime";

	/**
	 * Matchers handed to getList together with the key they are paired with: this one with the
	 * bare taskId, the next with a map of taskId and userId; both are instance fields shared by
	 * every call on this manager.
	 */
	protected CachedEntityMatcher<HistoricIdentityLinkEntity> hisIdentityLinksByTaskIdMatcher = new HistoricIdentityLinkByTaskIdMatcher();
	protected CachedEntityMatcher<HistoricIdentityLinkEntity> hisIdentityLinksByTaskIdUserIdMatcher = new HistoricIdentityLinkByTaskIdUserIdMatcher();

	public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId) {
		// Only rows of type "participant" are returned, so deleteHistoricIdentityLinksByTaskId,
		// which reuses this finder, leaves rows of other types for the task in place.
		QFilter q = new QFilter("taskId", "=", taskId);
		QFilter q2 = new QFilter("type", "=", "participant");
		QFilter[] qFilters = {q, q2};
		EntityQueryBuilder<HistoricIdentityLinkEntity> qb = new EntityQueryBuilder<>(getEntityName(), qFilters, getSelectFields(), getManagedEntityClass());
		// getList receives the builder, the matcher and taskId as the matcher parameter; unlike
		// the later finders, there is no compact-manager fallback here.
		return this.getList(qb, hisIdentityLinksByTaskIdMatcher, taskId, true);
	}

	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId) {
		EntityQueryBuilder<HistoricIdentityLinkEntity> queryBuilder = createQueryBuilder();
		queryBuilder.addFilter("taskId", "=", taskId);
		queryBuilder.addFilter("userId", "=", userId);
		// The map keys mirror the two filters above, so the matcher parameter carries the same
		// taskId and userId as the query; capacity 2 fits exactly these entries.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("taskId", taskId);
		params.put("userId", userId);
		return this.getList(queryBuilder, hisIdentityLinksByTaskIdUserIdMatcher, params, true);
	}

	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId) {
		QFilter filter = new QFilter("parenttaskid", "=", parentTaskId);
		// No type filter and no fallback: every row whose parenttaskid matches is returned.
		return findByQueryFilters(new QFilter[]{filter});
	}

	@Override
	public void deleteHistoricIdentityLinksByTaskId(Long taskId) {
		// Loads first and then deletes each entity individually; an empty list deletes nothing.
		List<HistoricIdentityLinkEntity> identityLinks = findHistoricIdentityLinksByTaskId(taskId);
		for (HistoricIdentityLinkEntity identityLink : identityLinks) {
			delete(identityLink);
		}
	}

	@Override
	public void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId) {
		// The finder used here has no type filter, unlike the task variant, so every row of the
		// instance is deleted whatever its type.
		List<HistoricIdentityLinkEntity> identityLinks = findHistoricIdentityLinksByProcessInstanceId(processInstanceId);
		for (HistoricIdentityLinkEntity identityLink : identityLinks) {
			delete(identityLink);
		}
	}

	@Override
	public HistoricIdentityLinkEntity create(DynamicObject dynamicObject) {
		return new HistoricIdentityLinkEntityImpl(dynamicObject);
	}

	@Override
	public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
		return HistoricIdentityLinkEntityImpl.class;
	}

	@Override
	public HistoricIdentityLinkEntity create() {
		return new HistoricIdentityLinkEntityImpl();
	}

	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByProcessInstanceId(Long processInstanceId) {
		EntityQueryBuilder<HistoricIdentityLinkEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
		return this.findByQueryBuilder(eb);
	}

	@Override
	public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId, String type) {
		EntityQueryBuilder<HistoricIdentityLinkEntity> eb = createQueryBuilder()
				.addFilter("taskId", taskId);

		// userId is unboxed for this comparison, so it must not be null; 0 or a negative id drops
		// the user filter, e.g. (taskId 5, userId 0, type null) returns every row of task 5.
		if (userId > 0) {
			eb.addFilter("userId", userId);
		}

		// Only null skips the type filter; an empty string is still applied as a filter value.
		if (null != type) {
			eb.addFilter("type", type);
		}

		return this.findByQueryBuilder(eb);
	}

	@Override
	public String getSelectFields() {
		return HistoricIdentityLinkEntityManagerImpl.SELECT_FIELDS;
	}

	@Override
	public String getEntityName() {
		return "wf_hiparticipant";
	}

	@Override
	public String getTableName() {
		return "t_wf_hiparticipant";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hiparticipant_l";
	}

	@Override
	public List<Long> findParticipantsByParentTaskIdAndSubscribe(Long parentTaskId, boolean subscribe) {
		QFilter pfilter = new QFilter("parenttaskid", "=", parentTaskId);
		QFilter sfilter = new QFilter("subscribesign", "=", subscribe);
		// Only the userId column is loaded, and the third argument is forwarded as null; the ids
		// keep query order and duplicates are not removed.
		List<HistoricIdentityLinkEntity> entitys = findByQueryFilters(new QFilter[]{pfilter, sfilter}, "userId", null);
		List<Long> userIds = new ArrayList<>(entitys.size());
		for (HistoricIdentityLinkEntity entity : entitys) {
			userIds.add(entity.getUserId());
		}
		return userIds;
	}

	@Override
	@Deprecated
	public List<HistoricIdentityLinkEntity> findDelegateHistoricIdentityLinksByTaskIdAndType(Long taskId, String type) {
		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "=", taskId);
		entityQueryBuilder.addFilter("type", "=", type);
		// Keeps only rows whose delegateid is non-zero.
		entityQueryBuilder.addFilter("delegateid", "!=", 0L);
		return findByQueryBuilder(entityQueryBuilder);
	}

	/**
	 * 根据taskId、userId和type查询历史参与人
	 *
	 * @param taskId
	 * @param userId
	 * @param type
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndUserId(Long taskId, Long userId, String type,
			String selectFeilds) {
		// This empty list is what the guard returns; on the query path it is replaced by the query
		// or fallback result.
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		// Both ids are required; type and selectFeilds only narrow the filter or override the
		// columns when non-empty.
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "=", taskId);
		entityQueryBuilder.addFilter("userId", "=", userId);
		if (WfUtils.isNotEmpty(type)) {
			entityQueryBuilder.addFilter("type", "=", type);
		}
		if (WfUtils.isNotEmpty(selectFeilds)) {
			entityQueryBuilder.setSelectFields(selectFeilds);
		}

		result = findByQueryBuilder(entityQueryBuilder);
		// The fallback replaces the empty result with what the compact manager finds for the same
		// taskId, userId and type; selectFeilds is not forwarded to it.
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findHistoricIdentityLinkByTaskIdAndUserId(taskId, userId,
					type);
		}
		return result;
	}

	@Override
	public List<HistoricIdentityLinkEntity> findByProcInstIds(List<Long> procInstIds, String selectFeilds) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmptyForCollection(procInstIds)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("processInstanceId", "in", procInstIds);
		if (WfUtils.isNotEmpty(selectFeilds)) {
			// processInstanceId must be loaded because the loop below reads it to find uncovered
			// instances; the check is a case-insensitive substring match, so "userId,type" becomes
			// "userId,type,processInstanceId".
			if (!selectFeilds.toLowerCase().contains("processinstanceid")) {
				selectFeilds = String.format("%s,%s", selectFeilds, "processInstanceId");
			}
			entityQueryBuilder.setSelectFields(selectFeilds);
		}

		result = findByQueryBuilder(entityQueryBuilder);

		// Starts from all requested ids and removes each one that produced at least one row;
		// duplicate ids in procInstIds collapse into one here.
		Set<Long> procInstIdSet = new HashSet<>(procInstIds);
		if (WfUtils.isNotEmptyForCollection(result)) {
			for (HistoricIdentityLinkEntity entity : result) {
				procInstIdSet.remove(entity.getProcessInstanceId());
			}
		}

		// Example: ids [1,2,3] with main-table rows for 1 and 3 leave {2}; only 2 is sent to the
		// compact manager, and its rows are appended after the main-table rows.
		if (procInstIdSet.isEmpty()) {
			return result;
		}

		result.addAll(this.getHistoricProcCompactEntityManager().findHistoricIdentityLinkByProcInstIds(procInstIdSet));
		return result;
	}

	/**
	 * 根据procInstId、type，并且trustname非空，查询历史参与人
	 *
	 * @param processInstanceId
	 * @param type
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long processInstanceId, String type,
			String selectFeilds) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		// Both processInstanceId and type are required; otherwise an empty list is returned
		// without querying.
		if (WfUtils.isEmpty(processInstanceId) || WfUtils.isEmpty(type)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("processInstanceId", "=", processInstanceId);
		entityQueryBuilder.addFilter("type", "=", type);
		// Excludes rows whose trustname equals a single space.
		entityQueryBuilder.addFilter("trustname", "!=", " ");
		if (WfUtils.isNotEmpty(selectFeilds)) {
			entityQueryBuilder.setSelectFields(selectFeilds);
		}

		result = findByQueryBuilder(entityQueryBuilder);
		// The fallback receives only processInstanceId and type; selectFeilds does not reach it.
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findByProcInstIdAndTypeAndTrustNameNotNull(
					processInstanceId, type);
		}
		return result;
	}

	/**
	 * 根据procInstId、type查询历史参与人
	 *
	 * @param processInstanceId
	 * @param type
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findByProcInstIdAndType(Long processInstanceId, String type) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(processInstanceId) || WfUtils.isEmpty(type)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("processInstanceId", "=", processInstanceId);
		entityQueryBuilder.addFilter("type", "=", type);

		result = findByQueryBuilder(entityQueryBuilder);
		// The fallback runs only when the main table has no matching row, so a partial hit never
		// consults the compact manager.
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager()
					.findByProcInstIdAndType(processInstanceId, type);
		}
		return result;
	}

	/**
	 * 根据taskId、type查询历史参与人
	 * @param taskId
	 * @param type
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndType(Long taskId, String type) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(type)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "=", taskId);
		entityQueryBuilder.addFilter("type", "=", type);

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager()
					.findParticipantsByTaskIdAndType(taskId, type);
		}

		return result;
	}

	/**
	 * 根据taskId查询历史参与人
	 * @param taskId
	 * @param orderBy
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String selectFeilds, String orderBy) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(taskId)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "=", taskId);
		if (WfUtils.isNotEmpty(selectFeilds)) {
			entityQueryBuilder.setSelectFields(selectFeilds);
		}
		// orderBy applies to the main query and is also forwarded to the fallback, while
		// selectFeilds affects only the main query.
		if (WfUtils.isNotEmpty(orderBy)) {
			entityQueryBuilder.orderBy(orderBy);
		}

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findParticipantsByTaskId(
					taskId, orderBy);
		}
		return result;
	}

	/**
	 * 根据父任务id和用户id查询参与人
	 *
	 * @param parentTaskId
	 * @param userId
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(parentTaskId) || WfUtils.isEmpty(userId)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("parentTaskId", "=", parentTaskId);
		entityQueryBuilder.addFilter("userId", "=", userId);

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findParticipantsByParentTaskId(parentTaskId,
					userId);
		}
		return result;
	}

	/**
	 * 根据procInstId和taskIds查询历史参与人
	 *
	 * @param procInstId
	 * @param taskIds
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByTaskIds(Long procInstId, List<Long> taskIds) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmptyForCollection(taskIds)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		// Both the instance id and the task list restrict the main query, and the fallback
		// receives the same procInstId and taskIds.
		entityQueryBuilder.addFilter("processInstanceId", "=", procInstId);
		entityQueryBuilder.addFilter("taskId", "in", taskIds);

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findParticipantsByTaskIds(procInstId,
					taskIds);
		}
		return result;
	}

	/**
	 * 根据taskIds、type、delegateid = 0查询历史参与人（不是委托的参与人）
	 *
	 * @param taskIds
	 * @param type
	 * @return
	 */
	@Override
	public List<HistoricIdentityLinkEntity> findNotDelegateParticipantsByTaskIdsAndType(Long procInstId, Set<Long> taskIds,
			String type) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmptyForCollection(taskIds) || WfUtils.isEmpty(type)) {
			return result;
		}

		// procInstId is checked in the guard and forwarded to the fallback, but the main query
		// filters only on taskIds, type and delegateid = 0.
		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "in", taskIds);
		entityQueryBuilder.addFilter("type", "=", type);
		entityQueryBuilder.addFilter("delegateid", "=", 0L);

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager()
					.findNotDelegateParticipantsByTaskIdsAndType(procInstId, taskIds, type);
		}
		return result;
	}

	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndOwnerId(Long procInstId, Long taskId,
			Long ownerId, String type, String selectFeilds) {
		List<HistoricIdentityLinkEntity> result = new ArrayList<>(10);

		// Only taskId and ownerId are required; procInstId is not a filter in the main query and
		// goes only to the fallback, together with taskId, ownerId and type.
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(ownerId)) {
			return result;
		}

		EntityQueryBuilder<HistoricIdentityLinkEntity> entityQueryBuilder = createQueryBuilder();
		entityQueryBuilder.addFilter("taskId", "=", taskId);
		entityQueryBuilder.addFilter("ownerId", "=", ownerId);
		if (WfUtils.isNotEmpty(type)) {
			entityQueryBuilder.addFilter("type", "=", type);
		}
		if (WfUtils.isNotEmpty(selectFeilds)) {
			entityQueryBuilder.setSelectFields(selectFeilds);
		}

		result = findByQueryBuilder(entityQueryBuilder);
		if (WfUtils.isEmptyForCollection(result)) {
			result = this.getHistoricProcCompactEntityManager().findParticipantsByTaskIdAndOwnerId(procInstId,
					taskId, ownerId, type);
		}
		return result;
	}

}
