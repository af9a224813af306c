/*
 * Keeps a node's after-audit settings: a button flag, a person range and a list of key auditor
 * ids. The class reports itself as base data of type KEYAUDITOR, and clone copies all three
 * values.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;

/**
 * 审批后修改标签
 */
public class AfterAuditModel extends BaseElement implements IBaseData {

    private static final long serialVersionUID = 935345502579524194L;
    /**
     * Each key string spells the field it names, for example "personRange" for personRange.
     */
    public static final String AFTERAUDITBTN = "afterAuditbtn";
    public static final String PERSONRANGE = "personRange";
    public static final String KEYAUDITOR = "keyAuditor";

    private Boolean afterAuditbtn;
    /**
     * all：所有参与者；assign：指定人员；
     */
    private String personRange;
    private List<Long> keyAuditor;

    public Boolean getAfterAuditbtn() {
        return afterAuditbtn;
    }

    public void setAfterAuditbtn(Boolean afterAuditbtn) {
        this.afterAuditbtn = afterAuditbtn;
    }

    public String getPersonRange() {
        return personRange;
    }

    public void setPersonRange(String personRange) {
        this.personRange = personRange;
    }

    public List<Long> getKeyAuditor() {
        return keyAuditor;
    }

    public void setKeyAuditor(List<Long> keyAuditor) {
        this.keyAuditor = keyAuditor;
    }

    @Override
    public AfterAuditModel clone() {
        // Strings and Booleans cannot change, but the keyAuditor list is passed over as the same
        // object. A change to its contents through either model shows in the other.
        AfterAuditModel clone = new AfterAuditModel();
        clone.setAfterAuditbtn(this.getAfterAuditbtn());
        clone.setPersonRange(this.getPersonRange());
        clone.setKeyAuditor(this.getKeyAuditor());
        return clone;
    }

    @Override
    public String getBaseDataType() {
        return KEYAUDITOR;
    }

}
