/*
 * Declares three single-record lookups for bill subject models: by bill id, by entity number, and
 * by primary key given as text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {

	BillSubjectModelEntity findBillSubjectByBillId(String billId);
	
	BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);
	
	BillSubjectModelEntity findBillSubjectByBillPKId(String pkId);
}
