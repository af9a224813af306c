/*
 * Holds the settings for approving a task automatically: whether to auto-approve when a condition
 * matches, the condition rule itself, and the decision, opinion, process handler and participant
 * flag to apply. clone copies these values and gives the clone its own copy of the condition rule.
 * copy(DuplicateModel) rewrites model-key references in the condition rule before delegating to
 * the inherited copy.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class AutoAudit extends BaseElement {

    private static final long serialVersionUID = 4053250981142234025L;

    public static final long AUTO_ASSIGNEEID = -1;

    protected boolean autoAuditWhenMatch;

    protected ConditionalRuleEntityImpl autoAuditCondition;

    protected String autoDecisionWhenMatch;

    protected String autoOpinionWhenMatch;

    protected String processHandler;

    /**
     * A Boolean object, not a primitive, so it can be null as well as true or false. Both clone
     * and the getter pass null through unchanged.
     */
    protected Boolean participantAsAutoAuditor;

    /**
     * Copies only the six fields this class declares. Nothing inherited from BaseElement is set on
     * the clone here. The strings are shared, while the condition rule is cloned so that rewriting
     * one rule does not affect the other.
     */
    @Override
    public AutoAudit clone() {
        AutoAudit clone = new AutoAudit();

        clone.setAutoAuditWhenMatch(this.isAutoAuditWhenMatch());

        clone.setAutoOpinionWhenMatch(this.getAutoOpinionWhenMatch());

        clone.setProcessHandler(this.getProcessHandler());

        clone.setParticipantAsAutoAuditor(this.getParticipantAsAutoAuditor());

        if (this.getAutoDecisionWhenMatch() != null) {
            clone.setAutoDecisionWhenMatch(this.getAutoDecisionWhenMatch());
        }

        if (this.getAutoAuditCondition() != null) {
            // The rule's clone() result is cast back to ConditionalRuleEntityImpl to match the
            // setter's parameter type.
            clone.setAutoAuditCondition((ConditionalRuleEntityImpl)this.getAutoAuditCondition().clone());
        }

        return clone;
    }

    public boolean isAutoAuditWhenMatch() {
        return autoAuditWhenMatch;
    }

    public void setAutoAuditWhenMatch(boolean autoAuditWhenMatch) {
        this.autoAuditWhenMatch = autoAuditWhenMatch;
    }

    public ConditionalRuleEntityImpl getAutoAuditCondition() {
        return autoAuditCondition;
    }

    public void setAutoAuditCondition(ConditionalRuleEntityImpl autoAuditCondition) {
        this.autoAuditCondition = autoAuditCondition;
    }

    public String getAutoDecisionWhenMatch() {
        return autoDecisionWhenMatch;
    }

    public void setAutoDecisionWhenMatch(String autoDecisionWhenMatch) {
        this.autoDecisionWhenMatch = autoDecisionWhenMatch;
    }

    public String getAutoOpinionWhenMatch() {
        return autoOpinionWhenMatch;
    }

    public void setAutoOpinionWhenMatch(String autoOpinionWhenMatch) {
        this.autoOpinionWhenMatch = autoOpinionWhenMatch;
    }

    public String getProcessHandler() {
        return processHandler;
    }

    public void setProcessHandler(String processHandler) {
        this.processHandler = processHandler;
    }

    public Boolean getParticipantAsAutoAuditor() {
        return participantAsAutoAuditor;
    }

    public void setParticipantAsAutoAuditor(Boolean participantAsAutoAuditor) {
        this.participantAsAutoAuditor = participantAsAutoAuditor;
    }

    /**
     * The condition is rewritten in place from the old model key to the new one before the
     * inherited copy runs. A null condition is passed along as it is.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {

        super.copyForConditionalRuleEntity(this.getAutoAuditCondition(), model.getModelKeyOld(), model.getModelKey());

        return super.copy(model);
    }
}
