/*
 * Declares a lookup of bill dynamic-info entities by process definition id and activity id, plus a
 * boolean flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillDynInfoEntityManager extends EntityManager<BillDynInfoEntity> {

    List<BillDynInfoEntity> findEntitysByProcdefidAndTaskdefid(final Long procdefId, final String taskDefId, final boolean cached);
}
