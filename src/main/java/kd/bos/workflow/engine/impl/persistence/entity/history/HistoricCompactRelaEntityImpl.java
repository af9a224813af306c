/*
 * Keeps the process instance id, business key and entity number of a compact relation record in
 * the wrapped dynamicObject. Each value is stored under the property name given by its getter's
 * SimplePropertyAttribute, and getPersistentState snapshots the same three values into a map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricCompactRelaEntityImpl
    extends AbstractEntity implements HistoricCompactRelaEntity {
  private static final long serialVersionUID = 1L;

  public HistoricCompactRelaEntityImpl() {
  }

  public HistoricCompactRelaEntityImpl(DynamicObject dynamicObject) {
    super(dynamicObject);
  }

  public Object getPersistentState() {
    // Map keys repeat the annotation names, so businessKey and entitynumber keep their differing
    // case here.
    Map<String, Object> persistentState = new HashMap<>(16);
    persistentState.put("processInstanceId", getProcessInstanceId());
    persistentState.put("businessKey", getBusinesskey());
    persistentState.put("entitynumber", getEntityNumber());
    return persistentState;
  }

  @SimplePropertyAttribute(name = "processInstanceId")
  public Long getProcessInstanceId() {
    // The id is read back through normalizeId while the setter writes the Long unmodified, so a
    // value read back can differ from the one set.
    return normalizeId(this.dynamicObject.getLong("processInstanceId"));
  }

  public void setProcessInstanceId(Long processInstanceId) {
    this.dynamicObject.set("processInstanceId", processInstanceId);
  }

  @SimplePropertyAttribute(name = "businessKey")
  public String getBusinesskey() {
    return this.dynamicObject.getString("businessKey");
  }

  public void setBusinesskey(String businesskey) {
    this.dynamicObject.set("businessKey", businesskey);
  }

  @SimplePropertyAttribute(name = "entitynumber")
  public String getEntityNumber() {
    return this.dynamicObject.getString("entitynumber");
  }

  public void setEntityNumber(String entityNumber) {
    this.dynamicObject.set("entitynumber", entityNumber);
  }
}
