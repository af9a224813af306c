/*
 * Deletion contract for historic condition rule instance records: either all records of one
 * process instance or by a timer job entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public interface HistoricConditionRuleInstanceEntityManager
    extends EntityManager<HistoricConditionRuleInstanceEntity> {
  void deleteHisCondRuleInstByProcInstId(Long procInstId);

  void deleteHistoricConditionRuleInstanceByJob(JobEntity timerEntity);
}
