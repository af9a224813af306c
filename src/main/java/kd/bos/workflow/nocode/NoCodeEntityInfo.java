/*
 * Immutable holder of an entity's id, number and name; each value is set once in the constructor
 * and can only be read through the getters.
 */
package kd.bos.workflow.nocode;

public class NoCodeEntityInfo {

    private String entityId;
    private String entityNumber;
    private String entityName;

    public NoCodeEntityInfo(String entityId, String entityNumber, String entityName) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }
}
