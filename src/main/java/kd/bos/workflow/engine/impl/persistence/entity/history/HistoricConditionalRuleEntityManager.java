/*
 * Persistence contract for historic conditional rules selected by conditional rule id: set an
 * invalid time for one rule version, list every historic row of a rule, or delete them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricConditionalRuleEntityManager
    extends EntityManager<HistoricConditionalRuleEntity> {
  void setInvalidTime(Long conditionalRuleId, String version, Date invalidTime);

  List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId);

  void deleteHistoricCondRulesByCondRuleId(Long condRuleId);
}
