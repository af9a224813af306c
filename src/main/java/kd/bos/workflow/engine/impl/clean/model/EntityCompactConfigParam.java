/*
 * Carries one entity's compact settings: the property that receives the collapsed result, the
 * comma-separated fields gathered from rows, and the field holding the process instance id. The
 * three-argument constructor leaves the id field null. Its getter lower-cases any non-empty value,
 * so "processInstanceId" comes back as "processinstanceid".
 */
package kd.bos.workflow.engine.impl.clean.model;

import kd.bos.workflow.engine.WfUtils;

public class EntityCompactConfigParam {

    /**
     * 实体标识。
     */
    private String entityNumber;

    /**
     * 汇总后精简字段名称。
     */
    private String compactPropertyName;

    /**
     * 需要汇总的属性集合字符串，逗号隔开。
     */
    private String collectPropertys;

    /**
     * 流程实例ID对应的字段名称。
     */
    private String propertyNameOfProcInstId;

    /**
     * Leaves all four fields null, for filling through setters.
     */
    public EntityCompactConfigParam() {}

    /**
     * propertyNameOfProcInstId stays null here, so getPropertyNameOfProcInstId returns whatever
     * WfUtils.isEmpty passes through for null.
     */
    public EntityCompactConfigParam(String entityNumber, String compactPropertyName, String collectPropertys) {
        this.entityNumber = entityNumber;
        this.compactPropertyName = compactPropertyName;
        this.collectPropertys = collectPropertys;
    }

    public EntityCompactConfigParam(String entityNumber, String compactPropertyName, String collectPropertys,
        String propertyNameOfProcInstId) {
        this.entityNumber = entityNumber;
        this.compactPropertyName = compactPropertyName;
        this.collectPropertys = collectPropertys;
        this.propertyNameOfProcInstId = propertyNameOfProcInstId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCompactPropertyName() {
        return compactPropertyName;
    }

    public void setCompactPropertyName(String compactPropertyName) {
        this.compactPropertyName = compactPropertyName;
    }

    public String getCollectPropertys() {
        return collectPropertys;
    }

    public void setCollectPropertys(String collectPropertys) {
        this.collectPropertys = collectPropertys;
    }

    public String getPropertyNameOfProcInstId() {
        // Values that WfUtils.isEmpty reports as empty are returned as stored, before toLowerCase
        // is reached.
        if (WfUtils.isEmpty(propertyNameOfProcInstId)) {
            return propertyNameOfProcInstId;
        }

        return propertyNameOfProcInstId.toLowerCase();
    }

    /**
     * Stored with its original case; case is folded only when read.
     */
    public void setPropertyNameOfProcInstId(String propertyNameOfProcInstId) {
        this.propertyNameOfProcInstId = propertyNameOfProcInstId;
    }

}
