/*
 * Reads and deletes participant definition rows of the wf_participantmodel entity through the base
 * entity manager's query builder and filter-based deletion. Lookups for a task node go either by
 * the process instance's scheme id or, when that is empty, by process definition id plus task
 * activity id. Filtered lookups pass a cache matcher to getList. Deletions build QFilter arrays
 * and hand them to deleteByFilters, where the filters together select the rows to remove.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ParticipantMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class ParticipantModelEntityManagerImpl extends AbstractEntityManager<ParticipantModelEntity>
		implements ParticipantModelEntityManager {
	/**
	 * Cache matcher passed to getList in findParticipantsByFilters, together with the caller's
	 * parameter.
	 */
	protected CachedEntityMatcher<ParticipantModelEntity> participantMatcher = new ParticipantMatcher();

	public ParticipantModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public ParticipantModelEntity create() {
		return new ParticipantModelEntityImpl();
	}

	@Override
	public Class<? extends ParticipantModelEntity> getManagedEntityClass() {
		return ParticipantModelEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,type,conditionExpression,value,description,mainDescription,orgUnitId,roleId,businessOrgField,dimensionField,referencePerson,reportType,personRelation,referenceOrg,orgRelation,modelid,modeljsonpartid,procdefId,taskActivityId,activityname,schemeId,creatorId,createDate,modifierId,modifyDate,defaultCondition,condruleid,property,showvalue,relationType,required,reportto";
	}

	@Override
	public String getEntityName() {
		return "wf_participantmodel";
	}

	@Override
	public List<ParticipantModelEntity> findByIds(List<String> ids) {
		// An empty id list returns a new empty list at once, so no query with an empty in-filter
		// is built.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		EntityQueryBuilder<ParticipantModelEntity> eb = this.createQueryBuilder().addFilter("id", "in", ids);
		return findByQueryBuilder(eb);
	}

	@Override
	public void deleteByModelId(Long modelId) {
		QFilter[] filters = { new QFilter("modelid", "=", modelId) };
		this.deleteByFilters(filters);
	}

	@Override
	public void deleteByModelIdAndItemId(Long modelId, String itemId) {
		// Rows are selected by task activity id equal to itemId and process definition id equal to
		// 0.
		QFilter[] filters = new QFilter[] { new QFilter(ManagementConstants.TASKACTIVITYID, "=", itemId),
				new QFilter(ManagementConstants.PROCDEF_ID, "=", 0) };
		this.deleteByFilters(filters);
	}

	@Override
	public void deleteByModelIdAndIdCondition(Long modelId, String cp, String value) {
	}

	@Override
	public List<ParticipantModelEntity> findByProcInstIdAndTaskActivityId(Long procInstId, String taskActivityId) {
		// 查询流程实例的流程方案id,如果没有的话，根据流程定义id和节点id查询参与者定义
		HistoricProcessInstanceEntity procInstEntity = getHistoricProcessInstanceEntityManager().findById(procInstId);
		Long schemeId = procInstEntity.getSchemeId();
		// With a scheme id the filter is schemeId plus task activity id only; the process
		// definition id is not part of it.
		if (WfUtils.isEmpty(schemeId)) {
			return findByProcessDefintionIdAndTaskActivityId(procInstEntity.getProcessDefinitionId(), taskActivityId);
		}
		EntityQueryBuilder<ParticipantModelEntity> eb = this.createQueryBuilder().addFilter("schemeId", schemeId)
				.addFilter(ManagementConstants.TASKACTIVITYID, taskActivityId);
		return findByQueryBuilder(eb);
	}

	/**
	 * Shared by findByProcInstIdAndTaskActivityId and the deprecated findByProcessDefintionId;
	 * both filters must match.
	 */
	private List<ParticipantModelEntity> findByProcessDefintionIdAndTaskActivityId(Long processDefintionId,
			String taskActivityId) {
		EntityQueryBuilder<ParticipantModelEntity> eb = this.createQueryBuilder()
				.addFilter(ManagementConstants.PROCDEF_ID, processDefintionId).addFilter(ManagementConstants.TASKACTIVITYID, taskActivityId);
		return findByQueryBuilder(eb);
	}

	@Override
	public List<ParticipantModelEntity> findParticipantsByFilters(Map<String, Object> filters, Object parameter,
			boolean checkCache) {
		EntityQueryBuilder<ParticipantModelEntity> eb = createQueryBuilder();
		// Each map entry becomes one filter on the named field with the entry's value; an empty
		// map adds no filter at all.
		for (Map.Entry<String, Object> entry : filters.entrySet()) {
			eb.addFilter(entry.getKey(), entry.getValue());
		}
		// checkCache and parameter are passed straight to getList along with participantMatcher.
		return getList(eb, participantMatcher, parameter, checkCache);
	}

	@Deprecated
	@Override
	public List<ParticipantModelEntity> findByProcessDefintionId(Long processDefintionId, String taskActivityId) {
		return findByProcessDefintionIdAndTaskActivityId(processDefintionId, taskActivityId);
	}

	@Override
	public void deleteByprocdeId(Long procdefId) {
		// 根据流程定义id删除参与者
		QFilter qf = new QFilter(ManagementConstants.PROCDEF_ID, "=", procdefId);
		this.deleteByFilters(new QFilter[] { qf });
	}

	@Override
	public void deleteByProcdeIdAndTaskActivityId(Long procDefId, String taskActivityId) {
		// Deletes only rows matching both the definition id and the task activity id, unlike
		// deleteByprocdeId which removes every participant of the definition.
		QFilter QProcdefId = new QFilter(ManagementConstants.PROCDEF_ID, "=", procDefId);
		QFilter QTaskActivityId = new QFilter(ManagementConstants.TASKACTIVITYID, "=", taskActivityId);
		this.deleteByFilters(new QFilter[] { QProcdefId, QTaskActivityId });
	}
}
