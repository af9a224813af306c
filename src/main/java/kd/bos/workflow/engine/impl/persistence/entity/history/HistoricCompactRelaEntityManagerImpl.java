/*
 * Loads and removes compact relation records of entity wf_historiccompactrela. Deletion first
 * queries by process instance id and then removes each match one at a time through the inherited
 * delete. The business-key lookup builds up to two filters and returns the process instance id of
 * the single row it fetches.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricCompactRelaEntityManagerImpl extends AbstractEntityManager<HistoricCompactRelaEntity>
    implements HistoricCompactRelaEntityManager {
  public HistoricCompactRelaEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
    super(processEngineConfiguration);
  }

  public Class<? extends HistoricCompactRelaEntity> getManagedEntityClass() {
    return HistoricCompactRelaEntityImpl.class;
  }

  public String getSelectFields() {
    return "id,processinstanceid,businesskey,entitynumber";
  }

  public String getEntityName() {
    return "wf_historiccompactrela";
  }

  public List<HistoricCompactRelaEntity> findByProcInstId(Long procInstId) {
    EntityQueryBuilder<HistoricCompactRelaEntity> eb = createQueryBuilder().addFilter("processInstanceId", procInstId);
    return findByQueryBuilder(eb);
  }

  public void deleteByProcInstId(Long procInstId) {
    List<HistoricCompactRelaEntity> entityList = findByProcInstId(procInstId);
    // An empty or null result deletes nothing.
    if (WfUtils.isNotEmptyForCollection(entityList))
      for (HistoricCompactRelaEntity entity : entityList)
        delete(entity);
  }

  public Long getProcInstIdByBusinessKey(String entityNumber, String businessKey) {
    // An empty business key returns null without querying.
    if (WfUtils.isEmpty(businessKey))
      return null;
    // The array always has two slots; when entityNumber is empty the second stays null, leaving
    // only the business key condition set.
    QFilter[] qFilters = new QFilter[2];
    qFilters[0] = new QFilter("businessKey", "=", businessKey);
    if (WfUtils.isNotEmpty(entityNumber))
      qFilters[1] = new QFilter("entitynumber", "=", entityNumber);
    // Sorting by processInstanceId descending puts the largest id first, e.g. rows 101 and 205 for
    // one business key give 205 when the first row is taken.
    HistoricCompactRelaEntity entity = findOneByCondition(qFilters, "processInstanceId", String.format("%s desc", new Object[] { "processInstanceId" }));
    if (entity != null)
      return entity.getProcessInstanceId();
    return null;
  }
}
