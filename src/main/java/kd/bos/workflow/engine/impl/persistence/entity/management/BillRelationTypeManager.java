/*
 * Looks up a single bill relation type by its number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillRelationTypeManager extends EntityManager<BillRelationTypeEntity> {
    BillRelationTypeEntity getRelationTypeByNumber(String number);
}
