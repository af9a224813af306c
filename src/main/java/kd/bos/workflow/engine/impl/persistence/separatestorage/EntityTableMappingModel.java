/*
 * Holds one entity's standard entity number and table name, with two maps from a separate storage
 * key such as "nocode" to the replacement entity number and the replacement table name.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.Map;

public class EntityTableMappingModel {
    private String entityNumber;
    private String tableName;

    private Map<String, String> separateEntityNumberMap;

    private Map<String, String> separateTableNameMap;

    /**
     * The maps are kept by reference, not copied, so later changes to the caller's maps, or maps
     * set through the setters, show up in every lookup that reaches this model.
     */
    public EntityTableMappingModel(String entityNumber, String tableName, Map<String, String> separateEntityNumberMap, Map<String, String> separateTableNameMap) {
        this.entityNumber = entityNumber;
        this.tableName = tableName;
        this.separateEntityNumberMap = separateEntityNumberMap;
        this.separateTableNameMap = separateTableNameMap;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, String> getSeparateEntityNumberMap() {
        return separateEntityNumberMap;
    }

    public void setSeparateEntityNumberMap(Map<String, String> separateEntityNumberMap) {
        this.separateEntityNumberMap = separateEntityNumberMap;
    }

    public Map<String, String> getSeparateTableNameMap() {
        return separateTableNameMap;
    }

    public void setSeparateTableNameMap(Map<String, String> separateTableNameMap) {
        this.separateTableNameMap = separateTableNameMap;
    }
}
