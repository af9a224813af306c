/*
 * Stores app-to-model link rows through the inherited entity manager, naming
 * AppModelRelationEntityImpl as the entity class and id, modelid, appid and type as the columns to
 * read. Deleting filters on modelid alone; the app lookup queries rows with a matching appid and
 * collects their distinct model ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class AppModelRelationEntityManagerImpl extends AbstractEntityManager<AppModelRelationEntity>
		implements AppModelRelationEntityManager {

	public AppModelRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends AppModelRelationEntity> getManagedEntityClass() {
		return AppModelRelationEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Same four names as the keys AppModelRelationEntityImpl puts in its persistent state map.
		return "id, modelid, appid, type";
	}

	@Override
	public void deleteByModelId(Long modelId) {
		// Removes every row whose modelid equals the argument, however many apps link to it.
		QFilter filter = new QFilter("modelid", "=", modelId);
		deleteByFilters(new QFilter[] { filter });
	}

	@Override
	public Long[] getModelIdByAppId(String appId) {
		Set<Long> modelIds = new HashSet<>(0);
		// An app id that WfUtils.isEmpty rejects returns an empty array without running any query.
		if (WfUtils.isEmpty(appId)) {
			return modelIds.toArray(new Long[0]);
		}

		QFilter filter = new QFilter("appid", "=", appId);
		List<AppModelRelationEntity> appModelRelationEntities = this.findByQueryFilters(new QFilter[] { filter });
		// A null or empty result list also gives an empty array, never null.
		if (appModelRelationEntities == null || appModelRelationEntities.size() == 0) {
			return modelIds.toArray(new Long[0]);
		}
		// The array follows HashSet iteration order, not the row order of the query, so callers
		// cannot rely on any ordering.
		for (AppModelRelationEntity appModelRelationEntitiy : appModelRelationEntities) {
			modelIds.add(appModelRelationEntitiy.getModelId());
		}
		// When duplicates collapsed, the set is smaller than the row count, and the array is
		// sized to the set; for example 3 rows naming 2 distinct models return {a, b}.
		return modelIds.toArray(new Long[0]);
	}
}
