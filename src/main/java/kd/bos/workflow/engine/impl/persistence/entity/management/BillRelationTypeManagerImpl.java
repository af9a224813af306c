/*
 * Reads bill relation type records from the bpm_billrelationtype entity through the shared entity
 * manager base. That base takes the entity class, the selected columns and the entity name from
 * the three overrides and builds each row as a BillRelationTypeEntityImpl. The only custom query
 * looks up one type by its number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillRelationTypeManagerImpl extends AbstractEntityManager<BillRelationTypeEntity> implements BillRelationTypeManager {
	public BillRelationTypeManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class <? extends BillRelationTypeEntity> getManagedEntityClass() {
		return BillRelationTypeEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "number,name,formid,parseclass,preinsert,modelformid,enable";
	}

	@Override
	public String getEntityName() {
		return "bpm_billrelationtype";
	}

    @Override
    public BillRelationTypeEntity getRelationTypeByNumber(String typeKey) {
        EntityQueryBuilder<BillRelationTypeEntity> eb = createQueryBuilder().addFilter("number", typeKey);
        List<BillRelationTypeEntity> ret = findByQueryBuilder(eb);
        // No match gives null rather than an exception, and an empty list is treated the same as a
        // null one. If several rows share the number, the first in the returned order wins.
        if (ret == null || ret.isEmpty()) {
            return null;
        }

        return ret.get(0);
    }
}
