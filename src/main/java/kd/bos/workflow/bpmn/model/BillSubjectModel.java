/*
 * Holds a custom-subject setting: when it fires, its condition rule, how its value is taken and
 * the field that stores the value. It is exposed as a dynamic partial of type "subject". clone
 * copies all four fields, but the rule object is shared and not copied.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 定制主题
 */
public class BillSubjectModel extends BaseElement implements IDynamicPartial{

    private static final long serialVersionUID = -1248820779671444226L;

    private String timing; // 定制主题触发的时机

    private ConditionalRuleEntity rule; // 定制主题--规则

    private String type; // 定制主题的取值方式

    private String customSubject; // 定制主题--值存储字段

    @Override
    public BillSubjectModel clone() {
        // The clone receives the same ConditionalRuleEntity reference, so a change to the rule
        // through either object affects both.
        BillSubjectModel model = new BillSubjectModel();
        model.setTiming(this.getTiming());
        model.setRule(this.getRule());
        model.setType(this.getType());
        model.setCustomSubject(this.getCustomSubject());
        return model;
    }

    public String getCustomSubject() {
        return customSubject;
    }

    public void setCustomSubject(String customSubject) {
        this.customSubject = customSubject;
    }

    public String getTiming() {
        return timing;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public ConditionalRuleEntity getRule() {
        return rule;
    }

    public void setRule(ConditionalRuleEntity rule) {
        this.rule = rule;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @TransIgnore
    @Override
    public String getPartialType() {
        // A constant that identifies this partial; TransIgnore is applied only to this getter.
        return "subject";
    }
}
