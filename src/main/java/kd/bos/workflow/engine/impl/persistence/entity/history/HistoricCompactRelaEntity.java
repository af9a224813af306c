/*
 * Entity contract linking a process instance id to a business key and an entity number, each with
 * a getter and a setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricCompactRelaEntity extends Entity {
  Long getProcessInstanceId();

  void setProcessInstanceId(Long processInstanceId);

  String getBusinesskey();

  void setBusinesskey(String businessKey);

  String getEntityNumber();

  void setEntityNumber(String entityNumber);
}
