/*
 * Mutable holder that pairs an entity number with a business key; NoCodeFlowUtil builds one from a
 * process scope and reads both values to find the bill that an expression is evaluated against.
 */
package kd.bos.workflow.nocode;

public class NoCodeBillInfo {

    private String entityNumber;
    private String businessKey;

    public NoCodeBillInfo() {
    }

    public NoCodeBillInfo(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
