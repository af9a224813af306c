/*
 * Holds a business event raised on bills of one entity: the entity number, the operation and the
 * bill ids as strings, on top of the id, number, source and variables kept by KDBizEvent.
 */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An event raised by an operation on bills: the entity, the operation and the ids of the bills.
 */
public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String operation;
    /**
     * Starts as an empty list, so a new event never reads null here; the job handler's toEvent
     * fills it with each JSON key turned into a string.
     */
    private List<String> businesskeys = new ArrayList<>();

    public EntityEvent(String source) {
        super(source);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
