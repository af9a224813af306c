package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * A bill shown as a card of the bill relation graph: its entity and id.
 */
public class BillCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    /**
     * The bill's id as a string. Together with entityNumber it names one bill, so set both.
     */
    private String businessKey;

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
