/*
 * Serializable pair of an entity number and a business key, the id of the bill. It can be built
 * empty and filled through its setters.
 */
package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * A bill: its entity number and id.
 */
public class BusinessObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public BusinessObject() {
    }

    /**
     * No checks: either value may be null.
     */
    public BusinessObject(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    private String entityNumber;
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
