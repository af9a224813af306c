/*
 * A serializable snapshot of one bill's place in a process: record id, entity number, business
 * key, current node id, an abort code and whether a child exists. The constructor fixes the abort
 * code for good, while existChild is set after construction. getKey joins three of the fields into
 * a single lookup string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;

public class BillExecutionState implements Serializable {
    /**
     * Only the constructor sets this; a value of 0 means not aborted.
     */
    private int abortType;
    private Long id;
    private String entityNumber;
    private String businessKey;
    private String curNodeId;
    /**
     * False until setExistChild is called, because the constructor does not take it.
     */
    private boolean existChild;

    public BillExecutionState(Long id, String entityNumber, String businessKey, String curNodeId, int abortType) {
        this.id = id;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
        this.curNodeId = curNodeId;
        this.abortType = abortType;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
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
    public String getCurNodeId() {
        return curNodeId;
    }
    public void setCurNodeId(String curNodeId) {
        this.curNodeId = curNodeId;
    }
    public void setExistChild(boolean existChild) {
      this.existChild = existChild;
    }
    public boolean isExistChild() {
      return existChild;
    }
    public String getKey() {
        // The parts are joined with no separator: ("a", "b", "c") gives "abc", and a null part
        // appears as "null".
        return String.format("%s%s%s", entityNumber, businessKey, curNodeId);
    }
    public boolean isNotAbort() {
        // Any nonzero code counts as aborted, so -1 and 2 both make this false.
        return (abortType == 0);
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BillExecutionState [abortType=");
        builder.append(abortType);
        builder.append(", id=");
        builder.append(id);
        builder.append(", entityNumber=");
        builder.append(entityNumber);
        builder.append(", businessKey=");
        builder.append(businessKey);
        builder.append(", curNodeId=");
        builder.append(curNodeId);
        builder.append(", existChild=");
        builder.append(existChild);
        builder.append(']');
        return builder.toString();
    }
}
