/*
 * Describes the business event raised when a wait closes: its name, parameter list and the
 * condition rule for triggering it, plus a clone that copies all of them.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class WaitCloseEvent extends BaseElement {
    private static final long serialVersionUID = 3137565025319805086L;
    // 名称，即抛出的业务事件名
    private String name;
    // 事件参数
    private List<EventParam> params;
    // 触发条件
    private ConditionalRuleEntity condition;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EventParam> getParams() {
        return params;
    }

    public void setParams(List<EventParam> params) {
        this.params = params;
    }

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    public void setCondition(ConditionalRuleEntity condition) {
        this.condition = condition;
    }

    /**
     * Copies id, name and number, clones each parameter into a new list and clones the condition;
     * a null or empty parameter list leaves the clone's params null. The condition is cast to
     * BaseConditionalRuleEntity to call clone, so any other ConditionalRuleEntity implementation
     * would throw ClassCastException.
     */
    @Override
    public WaitCloseEvent clone() {
        WaitCloseEvent clone = new WaitCloseEvent();
        clone.setId(getId());
        clone.setName(getName());
        clone.setNumber(getNumber());
        if (params != null && !params.isEmpty()) {
            List<EventParam> clonedParams = new ArrayList<EventParam>(params.size());
            for(EventParam param: params) {
                clonedParams.add(param.clone());
            }
            clone.setParams(clonedParams);
        }
        if(this.condition != null) {
            clone.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) condition).clone());
        }
        return clone;
    }
}
