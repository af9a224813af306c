/*
 * Persistence contract for compact relation records: find and delete them by process instance id,
 * and resolve a process instance id from an entity number and business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricCompactRelaEntityManager
    extends EntityManager<HistoricCompactRelaEntity> {
  List<HistoricCompactRelaEntity> findByProcInstId(Long procInstId);

  void deleteByProcInstId(Long procInstId);

  Long getProcInstIdByBusinessKey(String entityNumber, String businessKey);
}
