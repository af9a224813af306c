/*
 * Declares the audit point instance store: update one record, find one by id, and list the records
 * for a task, either all of them or only the displayed ones.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

	void updateAuditPointInstance(AuditPointInstanceEntity auditPointInstanceEntity);

	AuditPointInstanceEntity findAuditPointInstanceById(Long auditPointInstanceId);

	List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId);

	List<AuditPointInstanceEntity> getDisplayAuditPointInstsByTaskId(Long taskId);
}
