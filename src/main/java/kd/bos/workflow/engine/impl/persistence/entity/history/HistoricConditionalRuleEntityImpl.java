/*
 * Extends the base conditional rule entity with a conditional rule id and an invalid time. Both
 * are kept in the wrapped dynamicObject under conditionalruleid and invalidtime, and the type name
 * is wf_hiconditionalrulemodel. getPersistentState adds the two values to the map built by the
 * superclass.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntityImpl;

public class HistoricConditionalRuleEntityImpl
    extends BaseConditionalRuleEntityImpl implements HistoricConditionalRuleEntity {
  public HistoricConditionalRuleEntityImpl() {
  }

  public HistoricConditionalRuleEntityImpl(DynamicObject dynamicObject) {
    super(dynamicObject);
  }

  public String getDynObjTypeName() {
    return "wf_hiconditionalrulemodel";
  }

  @SimplePropertyAttribute(name = "conditionalruleid")
  public Long getConditionalRuleId() {
    return normalizeId(this.dynamicObject.getLong("conditionalruleid"));
  }

  public void setConditionalRuleId(Long conditionalRuleId) {
    this.dynamicObject.set("conditionalruleid", conditionalRuleId);
  }

  @SimplePropertyAttribute(name = "invalidtime")
  public Date getInvalidTime() {
    return this.dynamicObject.getDate("invalidtime");
  }

  public void setInvalidTime(Date invalidTime) {
    this.dynamicObject.set("invalidtime", invalidTime);
  }

  public Object getPersistentState() {
    // The superclass state is cast to a Map and extended in place, with the extra keys in camel
    // case unlike the property names.
    Map<String, Object> state = (Map<String, Object>)super.getPersistentState();
    state.put("conditionalRuleId", getConditionalRuleId());
    state.put("invalidTime", getInvalidTime());
    return state;
  }
}
