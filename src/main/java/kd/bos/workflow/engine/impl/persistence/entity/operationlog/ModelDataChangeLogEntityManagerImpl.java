/*
 * Persists and removes data change-log records through the generic entity manager base.
 * recordChangeLog creates a ModelDataChangeLogEntityImpl, sets four of its values and inserts it
 * in one call. The two delete methods remove every record whose process definition id or scheme id
 * equals the given value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ModelDataChangeLogEntityManagerImpl extends AbstractEntityManager<ModelDataChangeLogEntity>
		implements ModelDataChangeLogEntityManager {

	public ModelDataChangeLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ModelDataChangeLogEntity> getManagedEntityClass() {
		return ModelDataChangeLogEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Yields the six columns procdefid,schemeid,resourceid,content,modifierid,modifydate, in
		// that order.
		return String.format("%s,%s,%s,%s,%s,%s",
				ModelDataChangeLogEntityConstants.PROCDEFID,
				ModelDataChangeLogEntityConstants.SCHEMEID,
				ModelDataChangeLogEntityConstants.RESOURCEID,
				ModelDataChangeLogEntityConstants.CONTENT,
				ModelDataChangeLogEntityConstants.MODIFIERID,
				ModelDataChangeLogEntityConstants.MODIFYDATE);
	}

	@Override
	public void recordChangeLog(Long procdefId, Long schemeId, Long resourceId, String data) {
		// Only these four values are set here; the modifier id is left as create() produced it.
		ModelDataChangeLogEntity changeLog = create();
		changeLog.setProcdefId(procdefId);
		changeLog.setSchemeId(schemeId);
		changeLog.setResourceId(resourceId);
		changeLog.setContent(data);
		insert(changeLog);
	}

	@Override
	public void deleteChangeLogsByProcDefId(Long procDefId) {
		// A null id returns at once, so no filter is built on null and nothing is deleted.
		if (procDefId == null) {
			return;
		}
		QFilter[] filters = new QFilter[] { new QFilter(ModelDataChangeLogEntityConstants.PROCDEFID, "=", procDefId) };
		deleteByFilters(filters);
	}

	@Override
	public void deleteChangeLogsBySchemeId(Long schemeId) {
		if (schemeId == null) {
			return;
		}
		QFilter[] filters = new QFilter[] { new QFilter(ModelDataChangeLogEntityConstants.SCHEMEID, "=", schemeId) };
		deleteByFilters(filters);
	}

}
