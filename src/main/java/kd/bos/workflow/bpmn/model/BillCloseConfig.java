/*
 * Pairs an optional ConditionalRuleEntity with an optional WaitActions. clone gives the new
 * instance its own clone of each part that is present.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * <p>
 *     关闭配置
 *  </p>
 *
 */
public class BillCloseConfig extends BaseElement {

    private static final long serialVersionUID = -4438261382154003292L;

    private ConditionalRuleEntity billCloseCondition;

    private WaitActions waitActions;

    public ConditionalRuleEntity getBillCloseCondition() {
        return billCloseCondition;
    }

    public void setBillCloseCondition(ConditionalRuleEntity billCloseCondition) {
        this.billCloseCondition = billCloseCondition;
    }

    public WaitActions getWaitActions() {
        return waitActions;
    }

    public void setWaitActions(WaitActions waitActions) {
        this.waitActions = waitActions;
    }

    /**
     * Builds the copy from these two fields alone. Each non-null part is cloned separately, and a
     * null part stays null in the copy.
     */
    @Override
    public BillCloseConfig clone() {
        BillCloseConfig clone = new BillCloseConfig();
        if (billCloseCondition != null) {
            // The cast to BaseConditionalRuleEntity reaches its clone, and the result is cast back
            // to ConditionalRuleEntity for the setter.
            clone.setBillCloseCondition((ConditionalRuleEntity)((BaseConditionalRuleEntity)this.billCloseCondition).clone());
        }

        if (waitActions != null) {
            clone.setWaitActions(waitActions.clone());
        }
        return clone;
    }
}
