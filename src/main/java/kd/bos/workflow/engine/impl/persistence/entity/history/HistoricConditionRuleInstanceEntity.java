/*
 * Contract for a historic record of one conditional rule evaluation in a process instance. It ties
 * the execution, activity and activity instance to the rule id and version, plus the evaluated
 * key, expression, log message and business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.history.HistoricData;

public interface HistoricConditionRuleInstanceEntity
    extends HistoricData, HistoricScopeInstanceEntity {
  void setExecutionId(Long executionId);

  Long getExecutionId();

  void setActivityId(String activityId);

  String getActivityId();

  void setActivityInstId(Long activityInstId);

  Long getActivityInstId();

  void setConditionalRuleId(Long conditionalRuleId);

  Long getConditionalRuleId();

  void setVersion(String version);

  String getVersion();

  String getLogMsg();

  void setLogMsg(String logMsg);

  String getKey();

  void setKey(String key);

  String getExpression();

  void setExpression(String expression);

  String getBusinessKey();

  void setBusinessKey(String businessKey);
}
