/*
 * Keeps each evaluation field in the inherited dynamicObject under the property name from its
 * getter's SimplePropertyAttribute. getTime reuses the creation date, and the dynamic object type
 * name matches the manager's entity name wf_hiconditioninst.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class HistoricConditionRuleInstanceEntityImpl
    extends HistoricScopeInstanceEntityImpl implements HistoricConditionRuleInstanceEntity {
  private static final long serialVersionUID = 1L;

  public HistoricConditionRuleInstanceEntityImpl() {
  }

  public HistoricConditionRuleInstanceEntityImpl(DynamicObject dynamicObject) {
    super(dynamicObject);
  }

  /**
   * The empty body means calling it computes and stores nothing for these records.
   */
  public void calRealDuration() {
  }

  /**
   * Only five fields go into the map, with the rule id keyed by its annotation name
   * conditionalruleid. Log message, key, expression and business key are left out, so changes to
   * them are not reflected here.
   */
  public Object getPersistentState() {
    Map<String, Object> persistentState = new HashMap<>();
    persistentState.put("executionId", getExecutionId());
    persistentState.put("activityId", getActivityId());
    persistentState.put("activityInstId", getActivityInstId());
    persistentState.put("conditionalruleid", getConditionalRuleId());
    persistentState.put("version", getVersion());
    return persistentState;
  }

  @SimplePropertyAttribute(name = "activityId")
  public String getActivityId() {
    return this.dynamicObject.getString("activityId");
  }

  public void setActivityId(String activityId) {
    this.dynamicObject.set("activityId", activityId);
  }

  @SimplePropertyAttribute(name = "executionId")
  public Long getExecutionId() {
    // Ids are read through normalizeId while setters store the given Long unchanged, so a value
    // read back can differ from what was set.
    return normalizeId(this.dynamicObject.getLong("executionId"));
  }

  public void setExecutionId(Long executionId) {
    this.dynamicObject.set("executionId", executionId);
  }

  @SimplePropertyAttribute(name = "activityInstId")
  public Long getActivityInstId() {
    return normalizeId(this.dynamicObject.getLong("activityInstId"));
  }

  public void setActivityInstId(Long activityInstId) {
    this.dynamicObject.set("activityInstId", activityInstId);
  }

  @SimplePropertyAttribute(name = "conditionalruleid")
  public Long getConditionalRuleId() {
    return normalizeId(this.dynamicObject.getLong("conditionalruleid"));
  }

  public void setConditionalRuleId(Long conditionalRuleId) {
    this.dynamicObject.set("conditionalruleid", conditionalRuleId);
  }

  @SimplePropertyAttribute(name = "version")
  public String getVersion() {
    return this.dynamicObject.getString("version");
  }

  public void setVersion(String version) {
    this.dynamicObject.set("version", version);
  }

  /**
   * The history time of this record is its creation date.
   */
  public Date getTime() {
    return getCreateDate();
  }

  public String getDynObjTypeName() {
    return "wf_hiconditioninst";
  }

  public String toString() {
    return "HistoricConditionRuleInstanceEntity[id=" + getId() + ", activityId=" + getActivityId() + ", conditionalRuleId=" + getConditionalRuleId() + "]";
  }

  @SimplePropertyAttribute(name = "logMsg")
  public String getLogMsg() {
    return this.dynamicObject.getString("logMsg");
  }

  public void setLogMsg(String logMsg) {
    this.dynamicObject.set("logMsg", logMsg);
  }

  @SimplePropertyAttribute(name = "key")
  public String getKey() {
    return this.dynamicObject.getString("key");
  }

  public void setKey(String key) {
    // Keys longer than 499 characters are cut to their first 499, e.g. a 620-character key is
    // stored as characters 0 to 498; null and shorter keys pass through unchanged.
    if (key != null && key.length() > 499)
      key = key.substring(0, 499);
    this.dynamicObject.set("key", key);
  }

  @SimplePropertyAttribute(name = "expression")
  public String getExpression() {
    return this.dynamicObject.getString("expression");
  }

  public void setExpression(String expression) {
    this.dynamicObject.set("expression", expression);
  }

  public void setBusinessKey(String businessKey) {
    this.dynamicObject.set("businessKey", businessKey);
  }

  @SimplePropertyAttribute(name = "businessKey")
  public String getBusinessKey() {
    return this.dynamicObject.getString("businessKey");
  }
}
