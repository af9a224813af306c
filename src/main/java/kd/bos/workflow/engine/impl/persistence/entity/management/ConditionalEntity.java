/*
 * Declares the entry row of a conditional rule: one bracketed comparison of a parameter against a
 * value, linked to the next entry by a logic word and ordered by seq, with conversions to a copy,
 * a persistent-state snapshot and a DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.impl.persistence.entity.ISupportJsonTransfer;

public abstract interface ConditionalEntity extends ISupportJsonTransfer {

    abstract public String getEntitynumber();

    abstract public void setEntitynumber(String entitynumber);

    abstract public String getId();

    abstract public void setId(String id);

    // 条件分支ID
    abstract public Long getConditionalRuleId();

    abstract public void setConditionalRuleId(Long conditionalRuleId);

    // 左括符
    public String getLeftbracket();

    public void setLeftbracket(String leftbracket);

    // 参数
    public String getParamnumber();

    public void setParamnumber(String paramnumber);

    // 操作符
    public String getOperation();

    public void setOperation(String operation);

    // 值
    public String getValue();

    public void setValue(String value);

    // 右括号
    public String getRightbracket();

    public void setRightbracket(String rightbracket);

    // 逻辑分支
    public String getLogic();

    public void setLogic(String logic);

    /**
     * In ConditionalEntityImpl the copy takes every field except the id.
     */
    public abstract ConditionalEntity clone();

    public DynamicObject getDynamicObject(DynamicObjectType dynObjType);

    /**
     * Snapshot of the persisted columns, used to compare state.
     */
    public abstract Object getPersistentState();

    /**
     * The manager skips role counting when this equals "fieldVal".
     */
    public abstract String getValuetype();

    public abstract void setValuetype(String valuetype);

    int getSeq();

    void setSeq(int seq);

}
