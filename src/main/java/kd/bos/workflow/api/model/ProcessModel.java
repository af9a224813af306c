/*
 * Carries one process model as a serializable bean of thirteen fields with plain getters and
 * setters and no logic. The name and description are LocaleString objects, unlike the
 * ILocaleString used by ProcessDefinitionInfo and ProcessTemplate. The model itself travels as one
 * string in data, which this class neither parses nor checks. Fields that are never set stay null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A process model as applications save and load it: identity, names, type, the model JSON (data) and the bill, operation, organisation and application it belongs to.
 */
public class ProcessModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id stays null, and unboxing it without a check throws
     * NullPointerException.
     */
    private Long id;
    private String number;
    private LocaleString name;
    private LocaleString description;
    /**
     * A free-form type string; nothing here ties it to the ProcessType enum.
     */
    private String type;
    private String data;
    private String entityId;
    private String entityNumber;
    private String operation;
    /**
     * Kept as a separate string alongside entityId and entityNumber; the class does not derive any
     * of them from the others.
     */
    private String businessId;
    private Long orgId;
    /**
     * appId and cloudId are independent strings, and setting one does not fill the other.
     */
    private String appId;
    private String cloudId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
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

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
