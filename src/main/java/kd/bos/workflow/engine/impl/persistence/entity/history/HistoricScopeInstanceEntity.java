/*
 * Contract for a historic scope record: the owning process instance and definition ids, end time,
 * plain and real durations, delete reason, and markEnded. createDate and modifyDate are redeclared
 * from Entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricScopeInstanceEntity extends Entity {
	
	void markEnded(String deleteReason);

	Long getProcessInstanceId();

	Long getProcessDefinitionId();

	Date getEndTime();

	Long getDurationInMillis();

	/**
	 * Real duration is the elapsed time minus suspended time, as
	 * HistoricProcessInstanceEntityImpl.calRealDuration computes it.
	 */
	Long getRealDurationInMillis();

	void setProcessInstanceId(Long processInstanceId);

	void setProcessDefinitionId(Long processDefinitionId);

	void setEndTime(Date endTime);

	void setDurationInMillis(Long durationInMillis);

	void setRealDurationInMillis(Long realDurationInMillis);

	String getDeleteReason();

	void setDeleteReason(String deleteReason);
	
	@Override
	Date getCreateDate();
	
	@Override
	Date getModifyDate();

}
