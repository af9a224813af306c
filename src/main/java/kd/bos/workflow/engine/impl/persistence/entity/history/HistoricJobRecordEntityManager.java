/*
 * Entity manager contract for historic job records, adding copyAndInsert, which takes a JobEntity
 * and returns a HistoricJobRecordEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public interface HistoricJobRecordEntityManager extends EntityManager<HistoricJobRecordEntity>{
	
	HistoricJobRecordEntity copyAndInsert(JobEntity jobEntity);

}
