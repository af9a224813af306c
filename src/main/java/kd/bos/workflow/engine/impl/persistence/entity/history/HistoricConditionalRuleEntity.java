/*
 * Contract for a historic conditional rule: the base rule fields plus a conditional rule id and an
 * invalid time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;

public interface HistoricConditionalRuleEntity extends BaseConditionalRuleEntity {
  Long getConditionalRuleId();

  void setConditionalRuleId(Long conditionalRuleId);

  Date getInvalidTime();

  void setInvalidTime(Date invalidTime);
}
