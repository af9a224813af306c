/*
 * Queries bill relation models either by target bill alone or by source and target bill together,
 * each returning a list of matching models.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillRelationModelManager extends EntityManager<BillRelationModelEntity> {
    List<BillRelationModelEntity> getRelationModelByTargetBill(String targetBill);
    List<BillRelationModelEntity> getRelationModelBySrcAndTargetBill(String srcBill, String targetBill);
}
