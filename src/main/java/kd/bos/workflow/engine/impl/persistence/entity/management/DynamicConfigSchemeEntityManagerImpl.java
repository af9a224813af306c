/*
 * Reads dynamic configuration schemes that belong to a process definition. The plain and
 * field-limited lookups share one query built on the processdefinitionid filter and ordered by
 * number. The enabled-scheme lookup filters that cached result in memory. The default-scheme and
 * id lookups query directly through the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DynamicConfigSchemeByProcDefIdMatcher;

/**
 * 动态配置方案管理类（实体 wf_dynconfscheme）
 */
public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity>
		implements DynamicConfigSchemeEntityManager {

	/**
	 * Column that links a scheme to its process definition; both the list query and the
	 * default-scheme filter use it.
	 */
	private static final String PROCDEFID = "processdefinitionid";
	/**
	 * State value that marks a scheme as enabled in getActiveSchemesByProcDefId.
	 */
	private static final String STATE_ENABLE = "enable";

	/**
	 * Handed to getList together with the process definition id, so cached lookups by process
	 * definition go through this matcher.
	 */
	protected CachedEntityMatcher<DynamicConfigSchemeEntity> schemeByProcDefIdMatcher = new DynamicConfigSchemeByProcDefIdMatcher();

	public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
		return DynamicConfigSchemeEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_processdynamicconfig";
	}

	@Override
	public String getSelectFields() {
		// Default column list for loads that don't pass their own fields;
		// getSchemesByProcDefId(Long, boolean) and getDefaultSchemeByProcDefId both use it.
		return "id,number,name,description,processdefinitionid,isdefault,parentschemeid,jsonresourceid,jsonpatchid,"
				+ "conditionid,conditiontext,conditionexpression,state,sourcekey,oldschemeid,creatorid,modifierid,createDate,modifyDate";
	}

	@Override
	public List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, boolean checkCache) {
		return getSchemesByProcDefId(procDefId, getSelectFields(), checkCache);
	}

	@Override
	public List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, String fields, boolean checkCache) {
		// Results come back sorted by number, whatever fields are selected.
		EntityQueryBuilder<DynamicConfigSchemeEntity> qb = createQueryBuilder().addFilter(PROCDEFID, procDefId)
				.setSelectFields(fields).orderBy("number");
		return getList(qb, schemeByProcDefIdMatcher, procDefId, checkCache);
	}

	@Override
	public List<DynamicConfigSchemeEntity> getActiveSchemesByProcDefId(Long procDefId) {
		List<DynamicConfigSchemeEntity> result = new ArrayList<DynamicConfigSchemeEntity>();
		// Always takes the cached path with the full field list.
		for (DynamicConfigSchemeEntity scheme : getSchemesByProcDefId(procDefId, true)) {
			// The default scheme is kept even when its state isn't enable. For example, a default
			// scheme in another state and a non-default scheme in state enable are both returned,
			// in number order.
			if (scheme.isAcquiescence() || STATE_ENABLE.equals(scheme.getState())) {
				result.add(scheme);
			}
		}
		return result;
	}

	@Override
	public DynamicConfigSchemeEntity getDefaultSchemeByProcDefId(Long procDefId) {
		// The scheme must belong to the process definition and have isdefault set to true.
		return findOneByCondition(new QFilter[] { new QFilter(PROCDEFID, "=", procDefId), new QFilter("isdefault", "=", Boolean.TRUE) },
				getSelectFields(), null);
	}

	@Override
	public List<DynamicConfigSchemeEntity> findSchemesByIds(String fields, List<Long> schemeIds) {
		// A null or empty id list short-circuits to a new empty list, so no query with an empty in
		// filter is built.
		if (schemeIds == null || schemeIds.isEmpty()) {
			return new ArrayList<DynamicConfigSchemeEntity>(0);
		}
		// Selects only the given fields and orders the result by number.
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", schemeIds) }, fields, "number");
	}
}
