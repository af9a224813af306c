/*
 * Pairs a process definition id with the display text of its start condition, built from a
 * ConditionalRuleEntity by from(). equals and hashCode both use these two fields, so collections
 * treat instances with the same definition and text as duplicates.
 */
package kd.bos.workflow.engine.pojo;

import com.google.common.base.Objects;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 流程定义的触发条件，关联本地化文本
 *
 */
public class StartUpConditionText {

    /**
     * 流程定义id
     */
    private Long processDefinitionId;
    /**
     * 本地化文本
     */
    private String showText = "";

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public StartUpConditionText setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
        return this;
    }

    public String getShowText() {
        return showText;
    }

    public StartUpConditionText setShowText(String showText) {
        this.showText = showText;
        return this;
    }

    /**
     * A null entity yields an instance with a null id and empty text. A null show text on the
     * entity leaves the default "", so text built here is never null.
     */
    public static StartUpConditionText from(ConditionalRuleEntity entity){
        StartUpConditionText startUpConditionText = new StartUpConditionText();
        if(entity ==null){
            return startUpConditionText;
        }
        if(entity.getShowtext() !=null){
            startUpConditionText.setShowText(entity.getShowtext().toString());
        }
        startUpConditionText.setProcessDefinitionId(entity.getProcdefid());
        return startUpConditionText;
    }

    /**
     * Guava's Objects.equal treats two nulls as equal, so two instances that both have a null id
     * still match when their texts match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StartUpConditionText)) {
            return false;
        }
        StartUpConditionText that = (StartUpConditionText) o;
        return Objects.equal(getProcessDefinitionId(), that.getProcessDefinitionId()) && Objects.equal(getShowText(), that.getShowText());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getProcessDefinitionId(), getShowText());
    }
}
