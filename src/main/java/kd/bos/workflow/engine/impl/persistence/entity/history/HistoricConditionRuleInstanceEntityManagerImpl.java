/*
 * Manages historic condition rule instance records stored as wf_hiconditioninst, with
 * HistoricConditionRuleInstanceEntityImpl as the entity class. Deletion by process instance is a
 * single filter-based delete on processInstanceId rather than a load followed by per-entity
 * deletes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class HistoricConditionRuleInstanceEntityManagerImpl
    extends AbstractEntityManager<HistoricConditionRuleInstanceEntity>
    implements HistoricConditionRuleInstanceEntityManager {
  public HistoricConditionRuleInstanceEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
    super(configuration);
  }

  public void deleteHisCondRuleInstByProcInstId(Long procInstId) {
    // Nothing is fetched first, so this method dispatches no per-record events.
    deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", procInstId) });
  }

  public Class<? extends HistoricConditionRuleInstanceEntity> getManagedEntityClass() {
    return HistoricConditionRuleInstanceEntityImpl.class;
  }

  public String getEntityName() {
    return "wf_hiconditioninst";
  }

  public String getSelectFields() {
    // The select list names key, expression, logmsg and businesskey, which getPersistentState does
    // not track.
    return "id,processDefinitionId,processInstanceId,executionId,activityId,activityInstId,conditionalRuleId,version,endTime,durationInMillis,createDate,modifyDate,expression,logmsg,businesskey,key";
  }

  // No-op: the checks below have no effect on any data.
  @Deprecated
  public void deleteHistoricConditionRuleInstanceByJob(JobEntity timerEntity) {
    if (timerEntity == null || WfUtils.isEmpty(timerEntity.getBusinessKey()) || WfUtils.isEmpty(timerEntity.getElementId()));
  }
}
