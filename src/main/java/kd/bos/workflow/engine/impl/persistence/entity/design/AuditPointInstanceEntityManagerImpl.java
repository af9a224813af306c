/*
 * Persists audit point instances in the wf_auditpointinstance entity through the inherited
 * manager, loading the columns listed in getSelectFields into AuditPointInstanceEntityImpl
 * objects. Updates stamp the modify date from the engine clock before writing. Lookups go by id or
 * by task, and the displayed-only variant adds an isdisplay filter; both task queries sort on
 * auditpointseq.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class AuditPointInstanceEntityManagerImpl extends AbstractEntityManager<AuditPointInstanceEntity> 
		implements AuditPointInstanceEntityManager {

	public AuditPointInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends AuditPointInstanceEntity> getManagedEntityClass() {
		return AuditPointInstanceEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Column names here match the DynamicObject field names the entity's getters read, with
		// createdate and modifydate added at the end.
		return "id,auditpointseq,processinstanceid,executionid,activityinstanceid,taskid,actid,businesskey,entitynumber,type,condition,isdisplay,displayname,"
				+ "descriptionexpression,description,businessrule,checkresult,isneedreason,failedreasonexpression,failedreason,isneedmark,"
				+ "isimmediately,assigneeid,assigneename,createrid,createdate,modifierid,modifydate";
	}

	@Override
	public String getEntityName() {
		return "wf_auditpointinstance";
	}

	@Override
	public void updateAuditPointInstance(AuditPointInstanceEntity auditPointInstanceEntity) {
		// The date is set before update is called, so the row written carries the time of this
		// call, taken from the engine clock rather than the system clock.
		auditPointInstanceEntity.setModifyDate(getClock().getCurrentTime());
		update(auditPointInstanceEntity);
	}

	@Override
	public AuditPointInstanceEntity findAuditPointInstanceById(Long auditPointInstanceId) {
		// Delegates straight to the inherited findById, adding no extra filter.
		return findById(auditPointInstanceId);
	}

	@Override
	public List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId) {
		// Rows come back ordered by auditpointseq, so callers see a task's audit points in
		// sequence order.
		EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder()
				.addFilter("taskId", taskId)
				.orderBy("auditpointseq");
		return findByQueryBuilder(qb);
	}

	@Override
	public List<AuditPointInstanceEntity> getDisplayAuditPointInstsByTaskId(Long taskId) {
		EntityQueryBuilder<AuditPointInstanceEntity> queryBuilder = createQueryBuilder();
		// Same task filter and ordering as above plus isdisplay equal to true, so rows whose
		// isdisplay is false or null are left out.
		queryBuilder.addFilter("taskId", taskId).addFilter("isdisplay", Boolean.TRUE).orderBy("auditpointseq");
		return findByQueryBuilder(queryBuilder);
	}
}
