/*
 * Holds the settings of a relation between bills: the relation type, plugin, target bill range,
 * conversion and withdraw settings, after-operation, expression and draw parameter, all as
 * strings, plus an optional task-close condition rule. clone returns a new instance that shares
 * every string and gets its own copy of the close rule. copy instead changes this instance in
 * place: it first rewrites the expression for the new model key, then hands over to
 * BaseElement.copy.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BillRelationshipModel extends BaseElement implements Serializable {
    /**
     * A fixed serialVersionUID keeps instances serialized earlier readable; changing it makes Java
     * deserialization of those instances fail.
     */
    private static final long serialVersionUID = 1L;

    private String relationType;
    private String plugin;
    private String targetBillRage;
    private String conversionMode;
    private String conversionType;
    private String conversionMethod;
    private String conversionTime;
    private String withdrawType;
    private String withdrawMethod;
    /**
     * Condition rule for closing the task; it is optional, and clone only copies it when it is
     * set.
     */
    private ConditionalRuleEntity taskCloseRule; // 任务关闭条件规则
    private String afteroperation;
    private String expression;
    private String drawParameter;

    public String getDrawParameter() {
        return drawParameter;
    }

    public void setDrawParameter(String drawParameter) {
        this.drawParameter = drawParameter;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getTargetBillRage() {
        return targetBillRage;
    }

    public void setTargetBillRage(String targetBillRage) {
        this.targetBillRage = targetBillRage;
    }

    public String getConversionMode() {
        return conversionMode;
    }

    public void setConversionMode(String conversionMode) {
        this.conversionMode = conversionMode;
    }

    public String getConversionType() {
        return conversionType;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public String getConversionMethod() {
        return conversionMethod;
    }

    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    public String getConversionTime() {
        return conversionTime;
    }

    public void setConversionTime(String conversionTime) {
        this.conversionTime = conversionTime;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public String getWithdrawMethod() {
        return withdrawMethod;
    }

    public void setWithdrawMethod(String withdrawMethod) {
        this.withdrawMethod = withdrawMethod;
    }

    public ConditionalRuleEntity getTaskCloseRule() {
        return taskCloseRule;
    }

    public void setTaskCloseRule(ConditionalRuleEntity taskCloseRule) {
        this.taskCloseRule = taskCloseRule;
    }

    public String getAfteroperation() {
        return afteroperation;
    }

    public void setAfteroperation(String afteroperation) {
        this.afteroperation = afteroperation;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public BillRelationshipModel clone() {
	    // Only this class's own fields are set on the new instance, so state held by BaseElement
	    // is not copied here. The strings are shared, which is harmless because Java strings are
	    // immutable.
	    BillRelationshipModel ret = new BillRelationshipModel();
        ret.setRelationType(this.getRelationType());
        ret.setPlugin(this.getPlugin());
        ret.setTargetBillRage(this.getTargetBillRage());
        ret.setConversionMode(this.getConversionMode());
        ret.setConversionType(this.getConversionType());
        ret.setConversionMethod(this.getConversionMethod());
        ret.setConversionTime(this.getConversionTime());
        ret.setAfteroperation(this.getAfteroperation());
        ret.setWithdrawMethod(this.getWithdrawMethod());
        ret.setWithdrawType(this.getWithdrawType());
        ret.setExpression(this.getExpression());
        ret.setDrawParameter(this.getDrawParameter());
        // A null rule leaves the clone's rule null. Otherwise the rule must be a
        // BaseConditionalRuleEntity whose clone is a ConditionalRuleEntityImpl, or the casts throw
        // ClassCastException; the cast result gives the clone its own rule object rather than a
        // shared one.
        if (this.getTaskCloseRule() != null) {
            ret.setTaskCloseRule((ConditionalRuleEntityImpl) ((BaseConditionalRuleEntity)getTaskCloseRule()).clone());
        }
        return ret;
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        // The old and new model keys come from the duplicate request and are the only inputs
        // besides the current expression.
        String oldValue = model.getModelKeyOld();
        String newValue = model.getModelKey();
        String expression = BpmnModelUtil.getCopyValueForReplace(this.getExpression(), oldValue, newValue);
        // Only a non-empty result is written back, so an empty or null result from the helper
        // keeps the current expression unchanged.
        if (WfUtils.isNotEmpty(expression)) {
            this.setExpression(expression);
        }
        // The expression is updated before the base copy runs, so the base copy already sees the
        // rewritten value.
        return super.copy(model);
    }
}
