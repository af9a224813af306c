/*
 * Declares creation, lookup of the newest record for a business object, listing by process
 * instance, and deletion by process instance for source records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricTrdDataSourceRecordEntityManager extends EntityManager<HistoricTrdDataSourceRecordEntity> {

	public HistoricTrdDataSourceRecordEntity create(String entityNumber, String businessKey, Long processInstanceId,
			String sourceType, String sourceDetailsJson);

	/**
	 * The implementation returns the newest match by creation date, or null when there is none.
	 */
	public HistoricTrdDataSourceRecordEntity findLatestRecordByEntityNumberAndBusinessKey(String entityNumber,
			String businessKey);

	public List<HistoricTrdDataSourceRecordEntity> findByProcessInstanceId(Long processInstanceId);

	public void deleteHistoricTrdDataSourceRecordByProcessInstanceId(Long processInstanceId);

}
